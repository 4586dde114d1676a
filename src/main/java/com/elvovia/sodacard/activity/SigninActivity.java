/*
 * Signs a user in either by email and password or through the Facebook login button, and reports
 * the outcome to the activity that started it through setResult. The email path runs
 * signinClicked, fieldChecker and ajaxLogin, and the reply arrives in loginCb, which starts
 * ProfileManager.signin with this activity as listener. The Facebook path runs from the
 * LoginButton callback, which onActivityResult feeds, to facebookLogin and
 * ProfileManager.signinFb. Both paths end in profileCallback, which closes the screen when a
 * profile arrives or logs out and warns when none does.
 */
package com.elvovia.sodacard.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Toast;

import com.elvovia.data.Profile;
import com.elvovia.manager.ProfileManager;
import com.elvovia.sodacard.BaseActivity;
import com.elvovia.sodacard.MainApplication;
import com.elvovia.sodacard.api.URLRecords;
import com.elvovia.util.AlertUtil;
import com.elvovia.util.PrefUtility;
import com.elvovia.util.StringUtil;
import com.elvovia.util.ViewUtil;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.soda.mobile.android.R;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sign-in screen for email/password or Facebook. It always finishes with result 2 once a profile
 * loads. When the login API returns status 460, it finishes with result RESULT_SMS_PIN and puts the entered
 * username and password in the result intent.
 */
public class SigninActivity extends BaseActivity implements ProfileManager.ProfileListner {

    /**
     * Read once for validation and again inside loginCb, so the reply handler uses whatever the
     * fields hold when the reply arrives.
     */
    private EditText txtEmail,txtPassword;
    /**
     * Shown before each network sign-in, and dismissed in profileCallback or when the login reply
     * is a plain failure.
     */
    private ProgressDialog pDialog;

    private LoginButton loginButton;


    @Override
    protected void init(Bundle savedInstanceState) {

        setPageName(getString(R.string.page_name_login));

        /**
         * When login screen is show always no one logged in
         * So, we will log out again just before login for safe, clean
         */
        ProfileManager.getDefault().logout();

        ah.clearTempToken();


        pDialog =getProgressDialog(getResources().getString(R.string.loading));
        // Handlers are bound by method name strings, so signinClicked, sodaEmailClicked and
        // forgetClicked must stay public, keep these names and take a View.
        aq.id(R.id.b_signin_submit).clicked(this,"signinClicked");
        aq.id(R.id.tv_signin_help).clicked(this,"sodaEmailClicked");

        aq.id(R.id.tv_signin_forgot).clicked(this, "forgetClicked");

        txtEmail=(EditText)findViewById(R.id.et_signin_email);
        txtPassword=(EditText)findViewById(R.id.et_signin_password);

        // Puts a Done key on the password keyboard instead of moving focus onward.
        txtPassword.setImeOptions(EditorInfo.IME_ACTION_DONE);

        PrefUtility.put("ticket.store", (Serializable) null);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_signin);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.signin_title));
        toolbar.setTitleTextColor(ContextCompat.getColor(this,R.color.black));

        // Tints the back arrow black to match the black title; if the drawable lookup throws, the
        // exception is swallowed and the default indicator stays.
        try {
            Drawable myIcon = ContextCompat.getDrawable(this, android.support.design.R.drawable.abc_ic_ab_back_material);
            if (myIcon != null) {
                myIcon.setColorFilter(ContextCompat.getColor(this, R.color.black), PorterDuff.Mode.SRC_ATOP);
            }
            getSupportActionBar().setHomeAsUpIndicator(myIcon);
        }catch (Exception e)
        {

        }


        initFb();

    }

    /**
     * Registers the sign-in callback on the application-wide CallbackManager; that manager only
     * receives Facebook results through onActivityResult below, so the two must stay paired.
     */
    private void initFb(){

        loginButton = (LoginButton) aq.id(R.id.b_facebook).getView();
        ViewUtil.initFacebookButton(this,loginButton);

        // Replaces the dialog created in init with a new one of the same text; this later instance
        // is the one both sign-in paths show and dismiss.
        pDialog=getProgressDialog(getString(R.string.loading));
        CallbackManager manager = MainApplication.getFacebookCallbackManager();
        loginButton.registerCallback(manager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                AQUtility.debug("on success", loginResult);

                facebookLogin(loginResult);
            }

            @Override
            public void onCancel() {
                AQUtility.debug("onCancel");
            }

            @Override
            public void onError(FacebookException e) {
                AQUtility.debug("onError", e);

                // Every Facebook error is reported as a missing connection, whatever its actual
                // cause.
                AlertUtil.showAlert(SigninActivity.this,getString(R.string.title_notice), getString(R.string.prompt_no_internet_connection));
            }
        });
    }

    private void facebookLogin(LoginResult loginResult) {
        AccessToken token = loginResult.getAccessToken();
        String fbId = token.getUserId();
        String accessToken = token.getToken();
        // The expiry is formatted only for the debug line below.
        String exptime = String.valueOf(token.getExpires());

        AQUtility.debug("qw", String.format("%s:%s", fbId, exptime));

        pDialog.show();
        ProfileManager p = ProfileManager.getDefault();
        // Clears the session and both stored credential pairs so signinFb starts from no email or
        // Facebook credential; its result arrives in profileCallback.
        p.logout();
        p.setCredential(null, null);
        p.setFBCredential(null, null);
        p.signinFb(fbId, accessToken, this);
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id=item.getItemId();
        if(id==android.R.id.home){
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_login;
    }


    /**
     * Checks email before password, so at most one alert shows per attempt; returns true only when
     * both are non-blank as judged by StringUtil.isBlank.
     */
    private boolean fieldChecker(){
        String email = txtEmail.getText().toString();
        String password = txtPassword.getText().toString();

        if(StringUtil.isBlank(email)){
            AlertUtil.showAlert(this, getString(R.string.warning), getResources().getString(R.string.prompt_no_email_input));
        } else if(StringUtil.isBlank(password)){
            AlertUtil.showAlert(this, getString(R.string.warning), getResources().getString(R.string.prompt_no_password_input));
        } else {
            return true;
        }
        return false;
    }

    public void signinClicked(View view){
        closeKeyboard();
        if(fieldChecker()){
            AQUtility.debug("signinClicked");
            String username = txtEmail.getText().toString();
            String password=txtPassword.getText().toString();
            username = username.toLowerCase(Locale.ENGLISH);

            pDialog.show();
            ajaxLogin(username, password);
        }
    }

    private void ajaxLogin(String username, String password){
        String url = URLRecords.addUrlLocale(SECURE+ "/api/v1/reward/login.json");
        Map<String,Object> param=new HashMap<>();
        param.put("username", username);
        param.put("password", password);
        AQUtility.debug("url", url);
        // The reply is delivered to the public method named loginCb by name, so renaming or hiding
        // that method breaks the login flow.
        aq.progress(getProgressDialog()).ajax(url, param, JSONObject.class, this, "loginCb");
    }

    public void loginCb(String url, JSONObject json, AjaxStatus status){
        AQUtility.debug("login cb", json);
        AQUtility.debug("status code", status.getCode());

        String username = txtEmail.getText().toString();
        String password=txtPassword.getText().toString();

        // A non-null json counts as accepted credentials without its fields being read;
        // ProfileManager then signs in again with the same pair to load the profile.
        if(json != null){
            // Lowered as in signinClicked so the stored user matches what was sent; the 460 branch
            // below returns the field text without lowering it.
            username = username.toLowerCase(Locale.ENGLISH);
            ah.setUser(username, password);
            ProfileManager p = ProfileManager.getDefault();
            p.signin(username, password, this);
        } else {
            if(status.getCode() == 460){
                Intent intent = new Intent();
                intent.putExtra("username", username);
                intent.putExtra("password", password);
                setResult(WelcomeActivity.RESULT_SMS_PIN, intent);
                finish();
            } else {
                // Any other failure, including no response, keeps the screen open and shows the
                // AjaxStatus error text.
                pDialog.dismiss();
                showToast(status.getError());
            }
        }
    }




    public void sodaEmailClicked(View view){
        String email=getResources().getString(R.string.help_email_sodacard);
        String body=getResources().getString(R.string.help_email_body_msg);
        String subject=getResources().getString(R.string.help_email_body_subject);

        // A mailto SENDTO intent restricts the chooser to email apps, with the help address,
        // subject and body prefilled.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto",email, null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

        emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        startActivity(Intent.createChooser(emailIntent,getString(R.string.send_email_title)));
    }

    public void forgetClicked(View view){
        startActivity(new Intent(this, ForgetPasswordActivity.class));
    }


    private void ajaxProfile(){
        String url = SECURE + URLRecords.PROFILE_EDIT_URL;
        aq.auth(ah).ajax(url, JSONObject.class, this, "profileDetailCb");
    }



    /**
     * Shared end point of the email and Facebook paths; the dialog is dismissed in both outcomes,
     * and a null profile clears the half-made session before the invalid-credentials toast.
     */
    @Override
    public void profileCallback(Profile profile) {
        pDialog.dismiss();
        if(profile != null) {
            setResult(WelcomeActivity.RESULT_SIGNED_IN);
            finish();
        } else {
            ProfileManager.getDefault().logout();
            showToast(getResources().getString(R.string.prompt_invald_credentials));
        }
    }



    public void whatsappClicked(View view) {


        PackageManager pm = getPackageManager();
        try {

            Intent waIntent = new Intent(Intent.ACTION_SEND);
            waIntent.setType("text/plain");

            String text = "YOUR TEXT HERE";

            pm.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
            //Check if package exists or not. If not then code
            //in catch block will be called
            waIntent.setPackage("com.whatsapp");

            waIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(Intent.createChooser(waIntent, getString(R.string.share_title)));

        } catch (PackageManager.NameNotFoundException e) {
            Toast.makeText(this, "WhatsApp not Installed", Toast.LENGTH_SHORT)
                    .show();

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the Facebook login request code goes to the shared CallbackManager; without this
        // forwarding the LoginButton callback in initFb never runs, while every other request code
        // goes to the base class.
        int r = CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode();
        if(requestCode == r){
            MainApplication.getFacebookCallbackManager().onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }
}
