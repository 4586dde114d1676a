/*
 * Exercises the dialogs behind the brand page's earn button. Each one is shown under the fragment
 * tag dialog, and the next one replaces it there. The check-in row leads through CheckinDialog to
 * StationListActivity. The like row leads through LikeDialog to a Facebook like that adds points
 * on the page. EarnMorePointDialog, shown under its own tag, opens LikeDialog from its second row.
 */
package com.elvovia.sodacard.dialog;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.elvovia.TestSupport;
import com.elvovia.sodacard.Member;
import com.elvovia.sodacard.activity.BrandDetailActivityV2;
import com.elvovia.sodacard.activity.StationListActivity;
import com.inthecheesefactory.lib.fblike.widget.FBLikeView;
import com.soda.mobile.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrandDetailDialogTest extends TestSupport.SignedOut {

    /**
     * Waits for a fragment tagged dialog and returns it. Callers query again each time because a
     * new dialog takes over that tag as each step leads to the next.
     */
    static Fragment dialog(BrandDetailActivityV2 page) {
        TestSupport.waitFor(() -> page.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        return page.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    @Test
    public void theEarnButtonLeadsToCheckingInForTheBrandsPoints() {
        BrandDetailActivityV2 page = Member.signIn().points(102, "st-303", 0).brandPage(102, false);

        page.findViewById(R.id.inc_earn).performClick();
        View earn = dialog(page).getView();
        // The like row must be visible in the earn dialog for brand 102.
        assertEquals(View.VISIBLE, earn.findViewById(R.id.inc_like).getVisibility());
        View checkinRow = earn.findViewById(R.id.inc_checkin);
        // +5 is the check-in reward shown for brand 102.
        assertEquals("+5", Member.text(checkinRow, R.id.tv_point));

        checkinRow.performClick();
        // Clicking the check-in row swaps the tagged fragment for a CheckinDialog.
        TestSupport.waitFor(() -> dialog(page) instanceof CheckinDialog);
        dialog(page).getView().findViewById(R.id.b_brand_checkin).performClick();
        TestSupport.started(page, StationListActivity.class);
    }

    @Test
    public void aFacebookLikeFromTheEarnButtonShowsItsPointsOnThePage() {
        Member m = Member.signIn().points(101, "st-301", 0);
        BrandDetailActivityV2 page = m.brandPage(101, false);
        System.setProperty("facebook.userId", m.facebookId);
        System.setProperty("facebook.token", "token-" + m.facebookId);
        page.findViewById(R.id.inc_earn).performClick();
        dialog(page).getView().findViewById(R.id.inc_like).performClick();
        TestSupport.waitFor(() -> dialog(page) instanceof LikeDialog);
        View like = dialog(page).getView();
        like.findViewById(R.id.b_facebook).performClick();
        // The Facebook button hiding is the sign that login finished; only then is the like view
        // pressed.
        TestSupport.waitFor(() -> like.findViewById(R.id.b_facebook).getVisibility() == View.GONE);
        ((FBLikeView) like.findViewById(R.id.like_view)).getLikeView().performClick();
        // Starting from zero points, the like is expected to bring the page's count to 5.
        TestSupport.waitFor(() -> "5".equals(Member.text(page, R.id.tv_merchant_points_num)));
    }

    /** Nothing in the app shows this dialog; it is shown here on the brand page, where BrandDetailDialog is. */
    @Test
    public void theEarnMoreListOpensTheLikeDialogFromItsLikeRow() {
        BrandDetailActivityV2 page = Member.signIn().points(102, "st-303", 0).brandPage(102, false);
        // Built for the page's own brand and shown under the tag earn, so it stays apart from the
        // tag dialog that LikeDialog will take.
        EarnMorePointDialog.newInstance(page.get(com.elvovia.data.Brand.class, "brand"), null).show(page.getSupportFragmentManager(), "earn");
        TestSupport.waitFor(() -> page.getSupportFragmentManager().findFragmentByTag("earn") != null);
        final RecyclerView rows = (RecyclerView) page.getSupportFragmentManager().findFragmentByTag("earn").getView().findViewById(R.id.rv_brand);
        // The second row is clicked only once its view holder is laid out. The list must hold
        // three rows.
        TestSupport.waitFor(() -> rows.findViewHolderForAdapterPosition(1) != null);
        assertEquals(3, rows.getAdapter().getItemCount());

        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        TestSupport.waitFor(() -> dialog(page) instanceof LikeDialog);
    }
}
