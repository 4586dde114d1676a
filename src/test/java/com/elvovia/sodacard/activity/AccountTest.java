/*
 * Drives the email and Facebook account screens against the backend by starting each activity
 * directly with the extras another screen would pass, then reading back its result code. The
 * helpers chain: register fills and submits the form and returns the credentials intent, verifyPin
 * feeds that intent to PinActivity with the PIN the inherited backend last recorded, and signedIn
 * runs both and then reloads the profile. The tests show three result codes: 9564 while
 * credentials still owe the PIN step, 9565 once a PIN is accepted, and 2 when sign-in finishes
 * directly. Each test starts signed out through TestSupport.SignedOut.
 */
package com.elvovia.sodacard.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.elvovia.TestSupport;
import com.elvovia.data.Profile;
import com.elvovia.manager.ProfileManager;
import com.elvovia.sodacard.Member;
import com.soda.mobile.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends TestSupport.SignedOut {

    /**
     * Sets the field text directly, with no key events; LaunchActivityTest imports this helper as
     * well.
     */
    static void type(Activity act, int id, String text) {
        ((EditText) act.findViewById(id)).setText(text);
    }

    /**
     * An explicit component intent is needed so Robolectric can build the named screen; it is
     * taken through create, start and resume before it is returned.
     */
    static <T extends Activity> T start(Class<T> cls, Intent data) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        // Copying the extras lets one screen's result intent seed the next, as verifyPin does; a
        // null data starts the screen with no extras.
        if (data != null) intent.putExtras(data);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Waits for the screen to close and returns its result code. */
    static int result(Activity act) {
        // The code is read only once the screen is finishing, after it has had its chance to set a
        // result.
        TestSupport.waitFor(act::isFinishing);
        return shadowOf(act).getResultCode();
    }

    /** Signs up through the form; returns the result RegisterActivity hands back (9564 + credentials). */
    static Intent register(String email, String password) {
        // The phone is given without a country code; the first test later finds it stored as
        // +85291234567.
        RegisterActivity reg = start(RegisterActivity.class, null);
        type(reg, R.id.et_reg_email, email);
        type(reg, R.id.et_reg_password, password);
        type(reg, R.id.et_reg_confirm, password);
        type(reg, R.id.et_reg_phone, "91234567");
        // Ticks the agreement box by a click, which toggles it; LaunchActivityTest uses setChecked
        // instead.
        reg.findViewById(R.id.cb_reg).performClick();
        reg.findViewById(R.id.b_reg_submit).performClick();
        // 9564 means the account exists but still needs the SMS PIN; the returned intent carries
        // the username extra that verifyPin and PinActivity read.
        assertEquals(9564, result(reg));
        return shadowOf(reg).getResultIntent();
    }

    /** The PIN step as WelcomeActivity opens it, with the SMS the stand-in sent. */
    static int verifyPin(BackendServer backend, Intent credentials) {
        PinActivity pin = start(PinActivity.class, credentials);
        // The PIN is looked up under the username extra, so it must be the same email the backend
        // stored for the account.
        type(pin, R.id.et_pin, backend.lastPin(credentials.getStringExtra("username")));
        pin.findViewById(R.id.b_pin).performClick();
        return result(pin);
    }

    /** A registered, verified and signed-in member, as WelcomeActivity leaves one after the PIN step. */
    static Profile signedIn(BackendServer backend, String email) {
        // Both steps are asserted before the profile is read, so a failed registration or PIN
        // stops the test here rather than in a later lookup.
        assertEquals(9565, verifyPin(backend, register(email, "secret1")));
        return Member.profile();
    }

    /**
     * Returns without waiting, so callers decide whether to wait for a toast or for a result.
     */
    private SigninActivity signin(String email, String password) {
        SigninActivity act = start(SigninActivity.class, null);
        type(act, R.id.et_signin_email, email);
        type(act, R.id.et_signin_password, password);
        act.findViewById(R.id.b_signin_submit).performClick();
        return act;
    }

    @Test
    public void registerThenSignInWithThePinAfterAWrongPasswordIsRefused() {
        register("Ann@example.com", "secret1");
        // A wrong password must leave the form open and signed out, so the member can retry.
        SigninActivity wrong = signin("Ann@example.com", "wrong-password");
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("invalid username or password", ShadowToast.getTextOfLatestToast());
        assertFalse(wrong.isFinishing());
        // no loading dialog is left over the form, so the member can try again
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        assertFalse(ProfileManager.getDefault().isSignedIn());

        // The right password, before any PIN has been checked, returns 9564 and credentials just
        // as registration does.
        SigninActivity first = signin("Ann@example.com", "secret1");
        assertEquals(9564, result(first));
        Intent credentials = shadowOf(first).getResultIntent();

        PinActivity pin = start(PinActivity.class, credentials);
        // The PIN is read only after the resend toast, so lastPin gives the PIN from the resend
        // rather than the one sent at registration.
        pin.findViewById(R.id.tv_pin_resend).performClick();
        TestSupport.waitFor(() -> pin.getString(R.string.successfully_resend).equals(ShadowToast.getTextOfLatestToast()));
        type(pin, R.id.et_pin, backend.lastPin("ann@example.com"));
        pin.findViewById(R.id.b_pin).performClick();
        assertEquals(9565, result(pin));

        // Once the PIN is verified, the same credentials finish sign-in with result 2, and
        // ProfileManager then holds the profile.
        assertEquals(2, result(signin("Ann@example.com", "secret1")));
        Profile me = ProfileManager.getDefault().getProfile();
        assertEquals("ann@example.com", me.getEmail());
        assertEquals("+85291234567", me.getPhone());
    }

    @Test
    public void facebookSignUpThenSignIn() {
        // Names the Facebook account the login flow uses; the later sign-in asserts this same id.
        System.setProperty("facebook.userId", "fb-1001");
        System.setProperty("facebook.token", "fb-token-1001");

        RegisterActivity reg = start(RegisterActivity.class, null);
        reg.findViewById(R.id.b_facebook).performClick();
        // The confirmation dialog shows up only after an asynchronous step, so the test waits for
        // it before pressing the positive button.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(9565, result(reg));
        // WelcomeActivity loads the profile, which signs in with the Facebook credentials
        Profile signedUp = Member.profile();

        SigninActivity act = start(SigninActivity.class, null);
        act.findViewById(R.id.b_facebook).performClick();
        // Signing in with the same Facebook account finishes with 2 and lands on the same profile
        // id, so no second account is made.
        assertEquals(2, result(act));
        Profile me = ProfileManager.getDefault().getProfile();
        assertEquals("fb-1001", me.getFacebookId());
        assertEquals(signedUp.getPId(), me.getPId());
    }

    @Test
    public void forgotPasswordSendsTheResetMail() {
        register("cat@example.com", "secret1");
        SigninActivity signin = start(SigninActivity.class, null);
        signin.findViewById(R.id.tv_signin_forgot).performClick();
        ForgetPasswordActivity act = TestSupport.opened(signin, ForgetPasswordActivity.class);

        // An unknown email gets an error toast and leaves the form open for a second try.
        type(act, R.id.et_forgot, "nobody@example.com");
        act.findViewById(R.id.b_forgot).performClick();
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("no account with this email"));

        // A known email is answered with an alert whose message is the reset notice; the wait
        // compares the message text because the alert appears only after the reply.
        type(act, R.id.et_forgot, "cat@example.com");
        act.findViewById(R.id.b_forgot).performClick();
        String notice = act.getString(R.string.signin_reset_notice);
        TestSupport.waitFor(() -> notice.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }
}
