/*
 * Covers signed-out starts of LaunchActivity: the start page, Facebook, staff and email sign-ins,
 * a push received before sign-in, the drawer's pages and logout, and the webview screen. Each flow
 * builds activities from the intents one screen starts and feeds results back with receiveResult,
 * so the launcher reacts as if its child screens had returned. startPage is the shared entry and
 * waits for the start page fragment. facebookSignIn sets the Facebook account properties before
 * tapping the Facebook button.
 */
package com.elvovia.sodacard.activity;

import static com.elvovia.TestSupport.opened;
import static com.elvovia.sodacard.Member.text;
import static com.elvovia.sodacard.activity.AccountTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.elvovia.TestSupport;
import com.elvovia.manager.ProfileManager;
import com.elvovia.sodacard.fragment.AboutFragment;
import com.elvovia.sodacard.fragment.HelpFragment;
import com.elvovia.sodacard.fragment.HistoryFragment;
import com.elvovia.sodacard.fragment.HowToUseFragment;
import com.elvovia.sodacard.fragment.InboxFragment;
import com.elvovia.sodacard.fragment.LoyaltyTabFragment;
import com.elvovia.sodacard.fragment.MyTicketListFragment;
import com.elvovia.sodacard.fragment.PromotionsFragment;
import com.elvovia.sodacard.fragment.StartPageFragment;
import com.elvovia.util.PrefUtility;
import com.soda.mobile.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest extends TestSupport.SignedOut {

    private LaunchActivity facebookSignIn(String userId) {
        return facebookSignIn(userId, new Intent());
    }

    /** Launches the app with the intent and signs in with Facebook from the start page. */
    private LaunchActivity facebookSignIn(String userId, Intent intent) {
        // Set before the tap so the login uses this user id; each test uses its own id.
        System.setProperty("facebook.userId", userId);
        System.setProperty("facebook.token", "token-" + userId);
        LaunchActivity launch = startPage(intent);
        launch.findViewById(R.id.b_facebook).performClick();
        return launch;
    }

    /** Launches the app with nobody signed in: a first start shows the start page once the startup data has arrived. */
    private static LaunchActivity startPage(Intent intent) {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, intent).setup().get();
        // The start page fragment only appears once startup data has arrived, so the test waits
        // for it rather than for a fixed time.
        TestSupport.waitFor(() -> launch.getSupportFragmentManager().findFragmentById(R.id.fl_welcome) instanceof StartPageFragment);
        return launch;
    }

    @Test
    public void facebookSignInFromTheStartPageOpensHomeWhereLaterStartsGoStraightUntilLogout() {
        LaunchActivity launch = facebookSignIn("fb-5001");
        NavDrawerActivity nav = opened(launch, NavDrawerActivity.class);
        // The launcher finishes after handing over, and home opens on the loyalty tab with the
        // Home title, the same text as the first drawer row.
        assertTrue(launch.isFinishing());
        assertTrue(ProfileManager.getDefault().isSignedIn());
        assertTrue(nav.getSupportFragmentManager().findFragmentById(R.id.fl_nav_drawer_content) instanceof LoyaltyTabFragment);
        String home = nav.getString(R.string.title_home);
        assertEquals(home, nav.getSupportActionBar().getTitle());
        View firstRow = ((RecyclerView) nav.findViewById(R.id.rv_nav_drawer)).getChildAt(0);
        assertEquals(home, text(firstRow, R.id.tv_nav_drawer_title));

        // With someone signed in, a later launch goes straight to home with no start page.
        LaunchActivity again = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        opened(again, NavDrawerActivity.class);

        // The LOGOUT extra makes the launcher sign out and show the start page again.
        Intent logout = new Intent().putExtra(WelcomeActivity.LOGOUT, true);
        LaunchActivity out = Robolectric.buildActivity(LaunchActivity.class, logout).setup().get();
        assertFalse(ProfileManager.getDefault().isSignedIn());
        assertTrue(out.getSupportFragmentManager().findFragmentById(R.id.fl_welcome) instanceof StartPageFragment);
    }

    @Test
    public void staffSignInOpensTheScanner() {
        LaunchActivity launch = startPage(new Intent());
        launch.findViewById(R.id.b_start_member_login).performClick();
        // Member login starts for a result; the test plays the sign-in screen itself and hands its
        // code back.
        ShadowActivity.IntentForResult req = shadowOf(launch).getNextStartedActivityForResult();
        SigninActivity signin = Robolectric.buildActivity(SigninActivity.class, req.intent).setup().get();
        type(signin, R.id.et_signin_email, "staff@harbournoodle.example");
        type(signin, R.id.et_signin_password, "staff1234");
        signin.findViewById(R.id.b_signin_submit).performClick();
        TestSupport.waitFor(signin::isFinishing);

        // Only once the result is fed back does the launcher open the scanner for the staff
        // account.
        shadowOf(launch).receiveResult(req.intent, shadowOf(signin).getResultCode(), null);
        TestSupport.started(launch, CaptureActivityAnyOrientation.class);
    }

    @Test
    public void newMemberConfirmsTheSmsPinAndGoesHome() {
        LaunchActivity launch = startPage(new Intent());
        launch.findViewById(R.id.b_start_email_register).performClick();
        ShadowActivity.IntentForResult req = shadowOf(launch).getNextStartedActivityForResult();
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, req.intent).setup().get();
        type(reg, R.id.et_reg_email, "pin@example.com");
        type(reg, R.id.et_reg_password, "123456");
        type(reg, R.id.et_reg_confirm, "123456");
        type(reg, R.id.et_reg_phone, "91234567");
        ((CheckBox) reg.findViewById(R.id.cb_reg)).setChecked(true);
        reg.findViewById(R.id.b_reg_submit).performClick();
        TestSupport.waitFor(reg::isFinishing);

        // The registration result carries the username, which the launcher passes on to the PIN
        // screen it starts next.
        shadowOf(launch).receiveResult(req.intent, shadowOf(reg).getResultCode(), shadowOf(reg).getResultIntent());
        ShadowActivity.IntentForResult pinReq = shadowOf(launch).getNextStartedActivityForResult();
        assertEquals("pin@example.com", pinReq.intent.getStringExtra("username"));
        PinActivity pin = Robolectric.buildActivity(PinActivity.class, pinReq.intent).setup().get();
        type(pin, R.id.et_pin, backend.lastPin("pin@example.com"));
        pin.findViewById(R.id.b_pin).performClick();
        TestSupport.waitFor(pin::isFinishing);

        // Returning the PIN result sends the launcher to home, signed in as the new email.
        shadowOf(launch).receiveResult(pinReq.intent, shadowOf(pin).getResultCode(), null);
        opened(launch, NavDrawerActivity.class);
        assertEquals("pin@example.com", ProfileManager.getDefault().getProfile().getEmail());
    }

    @Test
    public void pushBeforeSignInOpensItsLinkOnceHome() {
        // Built from PrefUtility.getSecure, so the link points at the configured server.
        String survey = PrefUtility.getSecure() + "/terms.html";
        String push = "{\"action\":\"link\",\"target\":\"webview\",\"url\":\"" + survey + "\"}";
        // The push extra goes to the first launch, before sign-in, and its link is expected to
        // open only once home is reached.
        NavDrawerActivity nav = opened(facebookSignIn("fb-5004", new Intent().putExtra(WelcomeActivity.PUSH_MESSAGE, push)), NavDrawerActivity.class);
        Intent opened = TestSupport.started(nav, SurveyWebviewActivity.class);
        // The link opens in SurveyWebviewActivity with the URL under notification.url.link.
        assertEquals(survey, opened.getStringExtra("notification.url.link"));
    }

    @Test
    public void drawerRowsOpenTheirPages() {
        NavDrawerActivity nav = opened(facebookSignIn("fb-5003"), NavDrawerActivity.class);
        RecyclerView rows = (RecyclerView) nav.findViewById(R.id.rv_nav_drawer);
        // pages[i] is the fragment row i must show; a null entry marks a row not checked in this
        // loop.
        Class<?>[] pages = {LoyaltyTabFragment.class, MyTicketListFragment.class, InboxFragment.class,
                HistoryFragment.class, PromotionsFragment.class, null, HowToUseFragment.class,
                HelpFragment.class, AboutFragment.class};
        for (int i = 0; i < pages.length; i++) {
            if (pages[i] == null) continue;
            rows.getChildAt(i).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Each tap must swap the content fragment and set the action bar title to that row's
            // own text.
            assertEquals(pages[i], nav.getSupportFragmentManager().findFragmentById(R.id.fl_nav_drawer_content).getClass());
            assertEquals(text(rows.getChildAt(i), R.id.tv_nav_drawer_title), nav.getSupportActionBar().getTitle());
        }
        // The profile row opens ProfileActivity for a result instead of a fragment.
        rows.getChildAt(NavDrawerActivity.MenuData.PROFILE.ordinal()).performClick();
        ShadowActivity.IntentForResult profile = shadowOf(nav).getNextStartedActivityForResult();
        assertEquals(ProfileActivity.class.getName(), profile.intent.getComponent().getClassName());

        // Returning LOGOUT_CODE makes home start a screen with the LOGOUT extra set and finish
        // itself.
        shadowOf(nav).receiveResult(profile.intent, NavDrawerActivity.LOGOUT_CODE, null);
        Intent welcome = shadowOf(nav).getNextStartedActivity();
        assertTrue(welcome.getBooleanExtra(WelcomeActivity.LOGOUT, false));
        assertTrue(nav.isFinishing());
    }

    @Test
    public void webviewOpensTheGivenPage() {
        String terms = PrefUtility.getSecure() + "/terms.html";
        Activity app = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        WebviewActivity.start(app, terms, true);
        WebviewActivity web = opened(app, WebviewActivity.class);
        WebView view = (WebView) web.findViewById(R.id.wv_webview);
        // The shadow WebView records the last loaded URL, which must be exactly the page
        // requested.
        assertEquals(terms, shadowOf(view).getLastLoadedUrl());
        // The reload action must be in the options menu once the screen is up.
        assertNotNull(shadowOf(web).getOptionsMenu().findItem(R.id.action_webview_reload));
    }
}
