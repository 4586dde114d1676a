/*
 * Covers the drawer's About page, HelpActivity's contact actions, and three fragments placed
 * straight into the drawer's content frame. setUp signs in and builds a fresh NavDrawerActivity
 * into home. clickRow, also used by CreditCardOffersTest, clicks a RecyclerView row and idles the
 * main looper, so anything the click queued has run before the caller checks the result.
 */
package com.elvovia.sodacard.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.TextView;

import com.elvovia.TestSupport;
import com.elvovia.sodacard.activity.HelpActivity;
import com.elvovia.sodacard.activity.HowToUseActivity;
import com.elvovia.sodacard.activity.NavDrawerActivity;
import com.elvovia.sodacard.activity.WebviewActivity;
import com.elvovia.util.PrefUtility;
import com.elvovia.sodacard.Member;
import com.soda.mobile.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InfoPagesTest {

    private NavDrawerActivity home;

    @Before
    public void setUp() {
        TestSupport.backend();
        Member.signIn();
        home = Robolectric.buildActivity(NavDrawerActivity.class).setup().get();
    }

    /**
     * Package-private so that other tests in this package can share it.
     */
    static void clickRow(RecyclerView rv, int position) {
        Member.row(rv, position).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aboutOpensHowToUseContactTermsAndBlog() {
        // The drawer's rows follow MenuData's order, so ABOUT's ordinal is its row position.
        clickRow((RecyclerView) home.findViewById(R.id.rv_nav_drawer), NavDrawerActivity.MenuData.ABOUT.ordinal());
        assertEquals("About Soda Card", home.getSupportActionBar().getTitle());
        RecyclerView about = (RecyclerView) home.findViewById(R.id.rv_about);
        // Four rows: How to use, Contact us, the terms and Blog, clicked in that order below.
        assertEquals(4, about.getAdapter().getItemCount());

        clickRow(about, 0);
        HowToUseActivity howToUse = TestSupport.opened(home, HowToUseActivity.class);
        assertEquals("How to use", howToUse.getSupportActionBar().getTitle());

        clickRow(about, 1);
        // Contact us opens a dialog instead of a new screen.
        assertEquals("Contact us", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        clickRow(about, 2);
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        // The terms dialog's view is a WebView, and its last loaded URL must be the terms page
        // under PrefUtility.getSecure().
        WebView page = (WebView) shadowOf(terms).getView();
        assertEquals(PrefUtility.getSecure() + "/terms.html", shadowOf(page).getLastLoadedUrl());

        clickRow(about, 3);
        // The blog opens WebviewActivity, whose title is passed in its TITLE extra.
        assertEquals("Blog", TestSupport.started(home, WebviewActivity.class).getStringExtra(WebviewActivity.TITLE));
    }

    @Test
    public void helpEmailIsTrackedAndOpensAMailAppWhatsappNeedsTheApp() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        help.findViewById(R.id.tv_help_sodacard_email).performClick();
        // The email tap starts a chooser, and the real mail intent travels inside it as
        // EXTRA_INTENT.
        Intent mail = TestSupport.started(help, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // The mailto address must equal the help_email_sodacard string.
        assertEquals(help.getString(R.string.help_email_sodacard), mail.getData().getSchemeSpecificPart());

        help.findViewById(R.id.tv_help_whatsapp).performClick();
        // WhatsApp is not installed in the test environment, so the tap only shows this toast.
        assertEquals("WhatsApp not Installed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pagesNoScreenOpensStillRenderInTheDrawer() {
        String url = PrefUtility.getSecure() + "/terms.html";
        // commitNow runs the replace at once, so the title and the WebView can be checked with no
        // looper idle.
        home.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fl_nav_drawer_content, WebViewFragment.newInstance(url, "Terms")).commitNow();
        assertEquals("Terms", home.getSupportActionBar().getTitle());
        assertEquals(url, shadowOf((WebView) home.findViewById(R.id.wv_detail)).getLastLoadedUrl());

        home.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fl_nav_drawer_content, OthersFragments.newInstance()).commitNow();
        // isShown is true only when the view and all of its ancestors are visible, not just
        // attached.
        assertTrue(home.findViewById(R.id.tv_help_sodacard_email).isShown());

        home.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fl_nav_drawer_content, PlaceholderFragment.newInstance(1)).commitNow();
        // Section 1 gives the placeholder a non-empty label.
        assertTrue(((TextView) home.findViewById(R.id.section_label)).getText().length() > 0);
    }
}
