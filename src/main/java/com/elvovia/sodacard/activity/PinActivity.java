/*
 * Handles the SMS pin step of login. Username and password arrive as intent extras; submit posts
 * them with the typed pin to the login endpoint. On success, the credential is stored in
 * ProfileManager and RESULT_VERIFIED is set before finishing. Resend asks the server for a new
 * SMS. Both requests report back through callbacks that aq finds by method name.
 */
package com.elvovia.sodacard.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.elvovia.manager.ProfileManager;
import com.elvovia.sodacard.BaseActivity;
import com.elvovia.sodacard.api.URLRecords;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.soda.mobile.android.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PinActivity extends BaseActivity {

    private String username;
    private String password;

    @Override
    protected int getLayout() {
        return R.layout.activity_enter_pin;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        username = getIntent().getStringExtra("username");
        password = getIntent().getStringExtra("password");
        // Only the username is logged.
        AQUtility.debug("pin credential", "U: " + username);

        aq.id(R.id.b_pin).clicked(this, "submitClicked");
        aq.id(R.id.tv_pin_resend).clicked(this, "resendClicked");
    }

    public void submitClicked(View v) {
        AQUtility.debug("enter pin clicked");
        closeKeyboard();
        ajaxLoginVerification();
    }

    public void resendClicked(View v) {
        AQUtility.debug("resend pin clicked");
        closeKeyboard();
        ajaxResend();
    }

    private void ajaxLoginVerification() {
        String url = SECURE + "/api/v1/reward/login.json";
        url = URLRecords.addUrlLocale(url);

        // The pin is read when submit is pressed and sent exactly as typed, including an empty
        // string.
        String pin = aq.id(R.id.et_pin).getEditText().getText().toString();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("username", username);
        params.put("password", password);
        params.put("sms", pin);
        AQUtility.debug("url", url);

        // aq.progress shows the dialog for the duration of the request; loginCb must stay public
        // under that exact name.
        aq.progress(getProgressDialog()).ajax(url, params, JSONObject.class, this, "loginCb");
    }

    public void loginCb(String url, JSONObject json, AjaxStatus status) {
        AQUtility.debug("login cb", json);
        // Any non-null JSON reply counts as success, and the credential is saved only then.
        if (json != null) {
            ProfileManager.getDefault().setCredential(username, password);
            // The result code reaches a caller that started this activity for a result.
            setResult(WelcomeActivity.RESULT_VERIFIED);
            finish();
        } else {
            // On failure the activity stays open so the pin can be retyped or resent.
            showToast(status.getError());
        }
    }

    private void ajaxResend() {
        String url = SECURE + "/api/v1/reward/sms.json";
        url = URLRecords.addUrlLocale(url);

        Map<String, Object> params = new HashMap<String, Object>();
        // The username is sent under the "email" key to identify the account.
        params.put("email", username);
        params.put("action", "resend");

        AQUtility.debug("url", url);
        aq.progress(getProgressDialog()).ajax(url, params, JSONObject.class, this, "resendCb");
    }

    public void resendCb(String url, JSONObject json, AjaxStatus status) {
        AQUtility.debug("resend cb", json);
        if (json != null) {
            // Success only shows a toast; the pin field is left as it was.
            showToast(getString(R.string.successfully_resend));
        } else {
            showToast(status.getError());
        }
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, PinActivity.class);
        context.startActivity(intent);
    }

}
