/*
 * Covers the member profile screens under Robolectric: editing and saving the profile, linking
 * Facebook, the paged profile survey and logging out. Each test starts signed out with startup
 * data loaded, then signs a member in on the inherited backend through AccountTest.signedIn.
 * Dialogs are driven through the latest one shown. The main looper is idled or advanced so posted
 * work and the survey's delayed page changes run. Results are read back from ProfileManager, which
 * holds the signed-in profile, or from the server.
 */
package com.elvovia.sodacard.activity;

import static com.elvovia.sodacard.activity.AccountTest.result;
import static com.elvovia.sodacard.activity.AccountTest.signedIn;
import static com.elvovia.sodacard.activity.AccountTest.start;
import static com.elvovia.sodacard.activity.AccountTest.type;
import static com.elvovia.sodacard.Member.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.elvovia.TestSupport;
import com.elvovia.base.AGQuery;
import com.elvovia.data.Profile;
import com.elvovia.manager.ProfileManager;
import com.elvovia.manager.StartupManager;
import com.elvovia.sodacard.Member;
import com.elvovia.proximity.BeaconRangeService;
import com.elvovia.sodacard.fragment.ProfileSurveyBirthdayFragment;
import com.elvovia.sodacard.fragment.ProfileSurveyChooseGenderFragment;
import com.elvovia.sodacard.fragment.ProfileSurveyLocationHangoutFragment;
import com.elvovia.sodacard.fragment.ProfileSurveyLocationHomeFragment;
import com.elvovia.sodacard.fragment.ProfileSurveyLocationWorkFragment;
import com.elvovia.sodacard.fragment.ProfileSurveyStartFragment;
import com.elvovia.sodacard.fragment.StartPageFragment;
import com.elvovia.util.PrefUtility;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.soda.mobile.android.R;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends TestSupport.SignedOut {

    @Before
    @Override
    public void setUp() {
        // Runs the signed-out setup first, then loads the startup data the tests rely on.
        super.setUp();
        TestSupport.startupData();
    }

    /** Picks a row of the region list dialog and presses OK. */
    private static void pickRegion(int row) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Selecting the row alone does not commit it; OK does, and the idle runs the work OK
        // posts.
        shadowOf(d).clickOnItem(row);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View page(ProfileSurveyActivity act, Class<? extends Fragment> cls) {
        // Returns the view of the first attached fragment of that class, or throws an
        // AssertionError naming the class if there is none.
        for (Fragment f : act.getSupportFragmentManager().getFragments()) if (cls.isInstance(f)) return f.getView();
        throw new AssertionError(cls);
    }

    /** The survey's own step to the next page, on the main thread once its delay (from the dialog's OK) is over. */
    private static void movesOnTo(ViewPager pager, int page) {
        // Idles 100 ms past NEXT_PAGE_DELAY so the delayed page change has run before the pager's
        // position is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ProfileSurveyActivity.NEXT_PAGE_DELAY + 100));
        assertEquals(page, pager.getCurrentItem());
    }

    @Test
    public void editAndSaveTheProfile() {
        signedIn(backend, "dan@example.com");
        ProfileActivity act = start(ProfileActivity.class, null);
        assertEquals("dan@example.com", text(act, R.id.tv_profile_email));

        // Gender starts empty, and item 1 of the gender dialog later saves as F.
        assertEquals("", text(act, R.id.tv_profile_gender));
        act.findViewById(R.id.ll_profile_edit1).performClick();
        type(act, R.id.et_profile_fname, "Dan");
        type(act, R.id.et_profile_lname, "Lee");
        act.findViewById(R.id.tv_profile_gender).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        act.findViewById(R.id.tv_profile_office).performClick();
        // Row 2 of the office region list saves as HK-YT in the third slot, while the other two
        // slots stay empty strings.
        pickRegion(2);
        act.findViewById(R.id.tv_profile_update_user).performClick();

        // Saving is asynchronous, so the wait keys on the first name reaching ProfileManager, and
        // the other fields are read after that.
        TestSupport.waitFor(() -> "Dan".equals(ProfileManager.getDefault().getProfile().getFirstName()));
        Profile me = ProfileManager.getDefault().getProfile();
        assertEquals("Lee", me.getLastName());
        assertEquals("F", me.getGender());
        assertEquals(Arrays.asList("", "", "HK-YT"), me.getRegions());
        assertEquals("+85291234567", me.getPhone());
        // the language, English, is kept for the next start
        assertEquals("en", StartupManager.getStartupLocale());
    }

    @Test
    public void linkFacebookToTheProfile() {
        signedIn(backend, "gus@example.com");
        // Supplies the Facebook user id and token through system properties before the screen
        // starts; linking hides the button and stores the id on the profile.
        System.setProperty("facebook.userId", "fb-2002");
        System.setProperty("facebook.token", "fb-token-2002");
        ProfileActivity act = start(ProfileActivity.class, null);
        View button = act.findViewById(R.id.b_facebook);
        button.performClick();
        TestSupport.waitFor(() -> button.getVisibility() == View.GONE);
        assertEquals("fb-2002", ProfileManager.getDefault().getProfile().getFacebookId());
    }

    @Test
    public void theSurveyOfferedAtHomeSaves() {
        signedIn(backend, "eve@example.com");
        // Setting the last survey to the epoch, the earliest Date, makes home open the survey as
        // soon as it starts.
        ProfileManager.getDefault().setLastSurvey(new Date(0));
        NavDrawerActivity home = Robolectric.buildActivity(NavDrawerActivity.class).setup().get();
        ProfileSurveyActivity act = TestSupport.opened(home, ProfileSurveyActivity.class);
        ViewPager pager = act.findViewById(R.id.vp_profile_survey);
        page(act, ProfileSurveyStartFragment.class).findViewById(R.id.b_profile_suvey).performClick();
        page(act, ProfileSurveyChooseGenderFragment.class).findViewById(R.id.iv_profile_survey_1_male).performClick();
        page(act, ProfileSurveyBirthdayFragment.class).findViewById(R.id.ll_profile_survey_birth).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month values are zero-based, so MAY is passed as the constant; only the year and day are
        // checked below.
        picker.updateDate(1972, Calendar.MAY, 17);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // After the birthday, pages 3, 4 and 5 hold the home, work and hangout locations, and each
        // one advances after the delay that follows its region OK.
        movesOnTo(pager, 3);
        page(act, ProfileSurveyLocationHomeFragment.class).findViewById(R.id.rl_profile_survey_location).performClick();
        pickRegion(1);
        movesOnTo(pager, 4);
        page(act, ProfileSurveyLocationWorkFragment.class).findViewById(R.id.rl_profile_survey_location).performClick();
        pickRegion(2);
        movesOnTo(pager, 5);
        View hangout = page(act, ProfileSurveyLocationHangoutFragment.class);
        hangout.findViewById(R.id.rl_profile_survey_location).performClick();
        pickRegion(0);
        hangout.findViewById(R.id.b_profile_suvey_done).performClick();

        // Done saves the survey; reaching page 6 marks the save, after which the member counts as
        // surveyed.
        TestSupport.waitFor(() -> pager.getCurrentItem() == 6);
        assertTrue(ProfileManager.getDefault().isSurveyed());
        Profile me = ProfileManager.getDefault().getProfile();
        assertEquals("M", me.getGender());
        assertEquals(Arrays.asList("HK-CW", "HK-WC", "HK-YT"), me.getRegions());
        Calendar born = Calendar.getInstance();
        born.setTime(me.getBirthdate());
        assertEquals(1972, born.get(Calendar.YEAR));
        assertEquals(17, born.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void theSurveyKeepsTheSavedRegionsWhenOkIsPressedWithoutAPick() {
        signedIn(backend, "hal@example.com");
        // Stores three regions on the server, one of them repeated, then reloads the profile so
        // the survey starts from them.
        Member.post("/api/v1/reward/member/me.json", "regions", "HK-WC,HK-YT,HK-WC");
        Member.profile();
        ProfileSurveyActivity act = Robolectric.buildActivity(ProfileSurveyActivity.class).setup().get();
        // On each location page OK is pressed with no row clicked, and the saved list must come
        // back unchanged, with the duplicate and its order kept.
        for (Class<? extends Fragment> cls : Arrays.asList(ProfileSurveyLocationHomeFragment.class,
                ProfileSurveyLocationWorkFragment.class, ProfileSurveyLocationHangoutFragment.class)) {
            page(act, cls).findViewById(R.id.rl_profile_survey_location).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        page(act, ProfileSurveyLocationHangoutFragment.class).findViewById(R.id.b_profile_suvey_done).performClick();

        TestSupport.waitFor(ProfileManager.getDefault()::isSurveyed);
        assertEquals(Arrays.asList("HK-WC", "HK-YT", "HK-WC"), Member.profile().getRegions());
    }

    @Test
    public void logOutReturnsToTheStartPage() {
        signedIn(backend, "fay@example.com");
        // Builds the profile URL with the current session token before logging out, so the test
        // can check afterwards that the server refuses it.
        String me = PrefUtility.getSecure() + "/api/v1/reward/member/me.json?sid="
                + PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("auth.token", null);
        NavDrawerActivity home = Member.section(NavDrawerActivity.MenuData.PROFILE);
        // Opening home starts the beacon ranging service, and reading the queue here also consumes
        // that entry.
        assertEquals(BeaconRangeService.class.getName(), shadowOf(home).getNextStartedService().getComponent().getClassName());
        // The profile section opens ProfileActivity for a result, and that same intent builds the
        // profile screen below.
        ShadowActivity.IntentForResult forResult = shadowOf(home).getNextStartedActivityForResult();

        ProfileActivity act = Robolectric.buildActivity(ProfileActivity.class, forResult.intent).setup().get();
        act.findViewById(R.id.tv_profile_logout).performClick();
        // Confirming logout sets LOGOUT_CODE as the activity's result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(NavDrawerActivity.LOGOUT_CODE, result(act));

        // Returns that code to home by hand, after which home signs out, opens the welcome screen
        // and stops the beacon service.
        shadowOf(home).receiveResult(forResult.intent, NavDrawerActivity.LOGOUT_CODE, null);
        WelcomeActivity welcome = TestSupport.opened(home, WelcomeActivity.class);
        TestSupport.waitFor(() -> welcome.getSupportFragmentManager().findFragmentById(R.id.fl_welcome) instanceof StartPageFragment);
        assertFalse(ProfileManager.getDefault().isSignedIn());
        assertEquals(BeaconRangeService.class.getName(), shadowOf(welcome).getNextStoppedService().getComponent().getClassName());
        // the server has ended the session
        AtomicInteger code = new AtomicInteger();
        new AGQuery(welcome).ajax(me, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                code.set(status.getCode());
            }
        });
        TestSupport.waitFor(() -> code.get() != 0);
        assertEquals(401, code.get());
    }
}
