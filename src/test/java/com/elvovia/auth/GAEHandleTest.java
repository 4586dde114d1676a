/*
 * Checks that a GAEHandle built for an account on the device's AccountManager lets an AQuery
 * request to the member endpoint succeed. The account and a token for it are seeded on the shadow
 * AccountManager, the request runs with the handle as its authenticator, and the test idles the
 * main looper until the callback arrives, then checks the status code, the handle's state and the
 * member id in the reply.
 */
package com.elvovia.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.elvovia.TestSupport;
import com.elvovia.sodacard.activity.HelpActivity;
import com.elvovia.util.PrefUtility;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GAEHandleTest {

    @Before
    public void setUp() {
        // Points PrefUtility.getSecure() at the test backend, so the request below reaches a
        // server that answers.
        TestSupport.backend();
    }

    @Test
    public void aGoogleAccountSignsInThroughTheLoginCookieAndAuthorisesRequests() throws Exception {
        Activity act = Robolectric.buildActivity(HelpActivity.class).setup().get();
        Account google = new Account("diner@gmail.example", "com.google");
        shadowOf(AccountManager.get(act)).addAccount(google);
        // Gives the account a token of type "ah", so a token request for it is answered without
        // any sign-in prompt.
        AccountManager.get(act).setAuthToken(google, "ah", "google-token-diner");

        // The account name must match the one added above, or the handle has no account to use.
        GAEHandle handle = new GAEHandle(act, PrefUtility.getSecure(), "diner@gmail.example");
        AtomicReference<AjaxStatus> done = new AtomicReference<AjaxStatus>();
        AtomicReference<JSONObject> me = new AtomicReference<JSONObject>();
        new AQuery(act).auth(handle).ajax(PrefUtility.getSecure() + "/api/v1/reward/member/me.json", JSONObject.class,
                new AjaxCallback<JSONObject>() {
                    @Override
                    public void callback(String url, JSONObject json, AjaxStatus status) {
                        me.set(json);
                        // done is set after me, so once waitFor sees done, me already holds the
                        // reply.
                        done.set(status);
                    }
                });
        TestSupport.waitFor(() -> done.get() != null);

        assertEquals(200, done.get().getCode());
        assertTrue(handle.authenticated());
        // A positive pId shows the reply carried a member record, not an empty body.
        assertTrue(me.get().getJSONObject("data").getLong("pId") > 0);
    }
}
