/*
 * Tests EarnMoreActivity's rows for a member who has joined brand 101 but has not checked in.
 * setUp signs in a fresh member, builds the screen from that membership, and keeps its row list.
 * open taps a row and returns the fragment added under the tag dialog, which each test casts to
 * the dialog that row shows. One test checks the points and row count after a Facebook like, the
 * other the email a share sends.
 */
package com.elvovia.sodacard.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.elvovia.TestSupport;
import com.elvovia.data.Membership;
import com.elvovia.sodacard.Member;
import com.elvovia.sodacard.dialog.LikeDialog;
import com.elvovia.sodacard.dialog.ShareDialog;
import com.inthecheesefactory.lib.fblike.widget.FBLikeView;
import com.soda.mobile.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Nothing in the app starts this screen; it is started with the extras it reads (brand, membership). */
@RunWith(RobolectricTestRunner.class)
public class EarnMoreActivityTest extends TestSupport.SignedOut {

    private Member m;
    private EarnMoreActivity earn;
    private RecyclerView rows;

    @Before
    @Override
    public void setUp() {
        super.setUp();
        // With zero checkins, points only joins and refreshes the profile, so the membership read
        // next exists.
        m = Member.signIn().points(101, "st-301", 0);
        // profile is static; called through m it still fetches the profile of whoever is signed in
        // now.
        Membership ms = m.profile().getMembership(101);
        earn = Robolectric.buildActivity(EarnMoreActivity.class,
                new Intent().putExtra("brand", ms.getBrand()).putExtra("membership", ms)).setup().get();
        rows = (RecyclerView) earn.findViewById(R.id.rv_brand);
    }

    /**
     * The row's holder exists only once the list is filled, and the dialog fragment is added
     * asynchronously, so both are waited for.
     */
    private Fragment open(int row) {
        TestSupport.waitFor(() -> rows.findViewHolderForAdapterPosition(row) != null);
        rows.findViewHolderForAdapterPosition(row).itemView.performClick();
        TestSupport.waitFor(() -> earn.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        return earn.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    @Test
    public void likingTheBrandOnFacebookAddsItsPointsAndDropsTheLikeRow() {
        // Points the Facebook login at this member's own account, so the like is credited to the
        // member signed in by setUp.
        System.setProperty("facebook.userId", m.facebookId);
        System.setProperty("facebook.token", "token-" + m.facebookId);
        // Three rows before the like; row 1 opens LikeDialog and row 2 opens ShareDialog.
        assertEquals(3, rows.getAdapter().getItemCount());
        final View like = ((LikeDialog) open(1)).getView();

        like.findViewById(R.id.b_facebook).performClick();
        // The Facebook button hides once the login completes, and only then is the like view
        // clicked.
        TestSupport.waitFor(() -> like.findViewById(R.id.b_facebook).getVisibility() == View.GONE);
        ((FBLikeView) like.findViewById(R.id.like_view)).getLikeView().performClick();

        // A credited like drops its row (3 to 2) and the refreshed membership shows 5 points.
        TestSupport.waitFor(() -> rows.getAdapter().getItemCount() == 2);
        assertEquals(5, m.profile().getMembership(101).getPoints());
    }

    @Test
    public void sharingByEmailSendsTheMembersReferralLink() {
        View share = ((ShareDialog) open(2)).getView();
        assertEquals("+10", Member.text(share, R.id.tv_brand_share_point_num));

        share.findViewById(R.id.b_brand_share_email).performClick();
        // Email sharing goes through a chooser, so the mail intent is taken from the chooser's
        // EXTRA_INTENT.
        Intent mail = TestSupport.started(earn, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The text must end with the referral link: the local server's gift path and a
        // six-character word code.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).matches("(?s).* http://localhost:8089/gift/\\w{6}"));
    }
}
