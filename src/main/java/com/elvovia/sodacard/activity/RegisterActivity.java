/*
 * Registers a new member by email form or through Facebook login, then returns to its caller with
 * a result code. The email path checks the form in a fixed order and posts email, password, phone
 * and an sms flag to the registration endpoint. A JSON reply hands the typed credentials back with
 * the PIN result. The Facebook path waits for a login result routed in through onActivityResult,
 * asks the user to accept the terms shown in a web view, and on acceptance stores the Facebook
 * credentials in ProfileManager before finishing. A progress dialog created in init is shown on
 * both paths.
 */
package com.elvovia.sodacard.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.elvovia.manager.ProfileManager;
import com.elvovia.manager.StartupManager;
import com.elvovia.sodacard.BaseActivity;
import com.elvovia.sodacard.MainApplication;
import com.elvovia.sodacard.api.URLRecords;
import com.elvovia.util.AlertUtil;
import com.elvovia.util.SodaWebClient;
import com.elvovia.util.StringUtil;
import com.elvovia.util.TrackerUtil;
import com.elvovia.util.ViewUtil;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.soda.mobile.android.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {
    private ProgressDialog pDialog;
    private LoginButton loginButton;


    @Override
    protected void init(Bundle savedInstanceState) {
    	
        setPageName(getString(R.string.page_name_registration));
        Toolbar toolbar =(Toolbar) findViewById(R.id.toolbar_reg);
        setSupportActionBar(toolbar);
    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	getSupportActionBar().setTitle(getResources().getString(R.string.reg_title));
    	toolbar.setTitleTextColor(ContextCompat.getColor(this,R.color.black));

    	// Tinting the stock back arrow black is wrapped in a catch; any exception is swallowed and
    	// the default indicator stays.
    	try{
    		Drawable upArrow = ContextCompat.getDrawable(this, android.support.design.R.drawable.abc_ic_ab_back_material);
    		if(upArrow!=null){
    			upArrow.setColorFilter(ContextCompat.getColor(this,R.color.black), PorterDuff.Mode.SRC_ATOP);
    		}
		    getSupportActionBar().setHomeAsUpIndicator(upArrow);	
    	} catch (Exception e) {    		
    	}
        // Handlers are bound by method name, so registerSubmitClicked and termsOfServicesClicked
        // must stay public, take a View and keep these names.
        aq.id(R.id.b_reg_submit).clicked(this, "registerSubmitClicked");
        aq.id(R.id.tv_reg_notice).clicked(this, "termsOfServicesClicked");

        // Created before initFb so that facebookLogin and the ajax call can both show it.
        pDialog = getProgressDialog(getResources().getString(R.string.reg_processing_registeration));

        initFb();
        
    }

    private void initFb() {

        // facebook login button
        loginButton = (LoginButton) aq.id(R.id.b_facebook).getView();
        ViewUtil.initFacebookButton(RegisterActivity.this, loginButton);


        // The button and onActivityResult use the same application-wide callback manager, so login
        // results forwarded there reach the callback registered here.
        CallbackManager callbackManager = MainApplication.getFacebookCallbackManager();
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {

                AQUtility.debug("on success", loginResult);

                final AlertDialog.Builder dialog = new AlertDialog.Builder(RegisterActivity.this);
                // Not cancelable, so the user must pick Close or Accept; only Accept goes on with
                // the login.
                dialog.setCancelable(false);
                dialog.setTitle(getResources().getString(R.string.privacy_policy_title));

                WebView wv = new WebView(RegisterActivity.this);
                wv.loadUrl(StartupManager.getDefault().getTermsUrl());
                wv.setWebViewClient(new SodaWebClient(RegisterActivity.this));

                dialog.setView(wv);
                dialog.setNegativeButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        try {
                            // Declining undoes the Facebook session just granted; any logout error
                            // is ignored and the dialog still closes.
                            LoginManager.getInstance().logOut();
                        } catch (Exception e) {
                        }
                        dlg.dismiss();
                    }
                });
                dialog.setPositiveButton(getResources().getString(R.string.accept_proceed), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        facebookLogin(loginResult);
                        dlg.dismiss();
                    }
                });

                // Any exception from show is swallowed, and then the login result goes unused.
                try {
                    dialog.show();
                } catch (Exception e) {
                }
            }

            @Override
            public void onCancel() {
                AQUtility.debug("onCancel");
            }

            @Override
            public void onError(FacebookException exception) {
                AQUtility.debug("onError", exception);
                // Every Facebook error is reported as a missing connection, whatever its cause.
                AlertUtil.showAlert(RegisterActivity.this, getString(R.string.title_notice), getString(R.string.prompt_no_internet_connection));
            }
        });
    }

    private void facebookLogin(final LoginResult loginResult) {
        AccessToken accessToken = loginResult.getAccessToken();
        // Only the user id and token are kept; the expiry is logged but not stored.
        String usrId = accessToken.getUserId();
        String token = accessToken.getToken();


        AQUtility.debug("auth with fbtoken", usrId + ":" + accessToken.getExpires());

        pDialog.show();
        ProfileManager proMgr = ProfileManager.getDefault();

        // Order matters: the old session and the email credentials are cleared before the Facebook
        // pair is stored, so only Facebook credentials remain.
        proMgr.logout();
        proMgr.setCredential(null, null);
        proMgr.setFBCredential(usrId, token);

        TrackerUtil.trackEvent(getString(R.string.event_category_registraion), getString(R.string.event_action_register), "");

        // The caller tells the two outcomes apart by result code. RESULT_VERIFIED carries no extras, because
        // the credentials are already in ProfileManager. RESULT_SMS_PIN carries the username and password.
        setResult(WelcomeActivity.RESULT_VERIFIED);
        finish();
    }

    public void registerSubmitClicked(View view) {

        if (fieldChecker()) {

            // The locale is added to the full address after the SECURE prefix is joined to the
            // registration path.
            String url = URLRecords.addUrlLocale(SECURE + URLRecords.MEMBERS_REGISTRATION_URL);
            String username = aq.id(R.id.et_reg_email).getText().toString();
            String password = aq.id(R.id.et_reg_password).getText().toString();
            String phone = aq.id(R.id.et_reg_phone).getText().toString();
            Map<String, String> param = new HashMap<String, String>();

            // prepend country code unless phone no starts with + [plus] sign
            if (!phone.substring(0, 1).equals("+")) {
                phone = "+852" + phone; // prepend HK Country Code
            }

            param.put("email", username);
            param.put("password", password);

            // fieldChecker has already rejected an empty phone, so substring(0, 1) above cannot
            // fail; 12345678 is sent as +85212345678, while +6512345678 is sent unchanged.
            param.put("phone", phone);

            param.put("sms", "true");

            closeKeyboard();
            // progress shows pDialog while the request runs; the reply arrives in registerCb,
            // found by name, so that method must stay public with this signature.
            aq.progress(pDialog).ajax(url, param, JSONObject.class, this,
                    "registerCb");
        }
    }

    public void registerCb(String url, JSONObject jo, AjaxStatus status) {
       
        AQUtility.debug("register cb");
        
        // A null object means the request failed or the reply was not JSON; then the status error
        // is shown as a toast and the screen stays open.
        if (jo != null) {
            String username = aq.id(R.id.et_reg_email).getText().toString();
            String password = aq.id(R.id.et_reg_password).getText().toString();

            TrackerUtil.trackEvent(getString(R.string.event_category_registraion), getString(R.string.event_action_register), "");

            Intent intent = new Intent();
            intent.putExtra("username", username);
            intent.putExtra("password", password);
            setResult(WelcomeActivity.RESULT_SMS_PIN, intent);

            finish();
        } else {
            showToast(status.getError());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the toolbar's up arrow is handled here, and it acts as a back press.
        if (id != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }

        onBackPressed();
        return true;
    }
    
    public void termsOfServicesClicked(View view) {

        TrackerUtil.trackEvent(getString(R.string.event_category_registraion), getString(R.string.event_action_policy), "");

        // Unlike the Facebook prompt, this dialog can be cancelled and offers only Close, so
        // nothing changes whatever the user picks.
        final AlertDialog.Builder dialog = new AlertDialog.Builder(RegisterActivity.this);
        dialog.setTitle(getResources().getString(R.string.privacy_policy_title));

        WebView wv = new WebView(RegisterActivity.this);
        wv.loadUrl(StartupManager.getDefault().getTermsUrl());
        wv.setWebViewClient(new SodaWebClient(RegisterActivity.this));
        
        dialog.setView(wv);
        dialog.setNegativeButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                // dismiss the dialog
                dlg.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Expects data.termsUrl in the reply as a JSON object and loads its string form; a null reply,
     * a missing key or a value that is not an object throws, is logged, and leaves termUrl null.
     */
    public void termsCb(String url, JSONObject jo, AjaxStatus status) {
        AQUtility.debug("terms cb", jo);
        
        JSONObject termUrl = null;
        
        try {
        
            termUrl = jo.getJSONObject("data").getJSONObject("termsUrl");
    
            AQUtility.debug("terms cb", termUrl.toString());
        } 
        catch (Exception e) {
            AQUtility.debug(e.toString());
        }
        finally {
            
            // The finally block runs after the catch, so this null check decides alone whether a
            // dialog is shown.
            if (termUrl != null) {
            
                AlertDialog.Builder dialog = new AlertDialog.Builder(RegisterActivity.this);
                dialog.setTitle("Title here");
                

                WebView wv = new WebView(RegisterActivity.this);
                wv.loadUrl(termUrl.toString());
                wv.setWebViewClient(new SodaWebClient(RegisterActivity.this));
                
                dialog.setView(wv);
                dialog.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        // dismiss the dialog
                        dlg.dismiss();
                    }
                });
                dialog.show();
            }
        }
        
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the Facebook login request code goes to the callback manager; without this
        // forwarding the callback registered in initFb would never run.
        if (requestCode == CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode()) {
            CallbackManager callbackManager = MainApplication.getFacebookCallbackManager();
            callbackManager.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, which alone is shown as an alert;
     * the method returns true only when every check passes. For example, a blank email with
     * mismatched passwords reports only the missing email.
     */
    private boolean fieldChecker() {

        String username = aq.id(R.id.et_reg_email).getText().toString();
        String password = aq.id(R.id.et_reg_password).getText().toString();
        String confirmPassword = aq.id(R.id.et_reg_confirm).getText().toString();
        // firstname holds the phone field's text, and below it is checked only for being empty.
        String firstname = aq.id(R.id.et_reg_phone).getText().toString();
        CheckBox reminder = aq.id(R.id.cb_reg).getCheckBox();

        // retrieve the error message from the string resources
        String errMsg = "";

        String noEmailInput = getResources().getString(R.string.prompt_no_email_input);
        String noPasswordInput = getResources().getString(R.string.prompt_no_password_input);
        String npassword4digit = getResources().getString(R.string.prompt_npassword_not_4_digit_or_more);
        String confirmPasswordNotMatch = getResources().getString(R.string.prompt_confirm_password_not_match);
        String emailInputInvalid = getResources().getString(R.string.prompt_email_input_is_invalid);
        String noPhoneNoInput = getResources().getString(R.string.please_provide_phone_no);
        String registrationAgreement = getResources().getString(R.string.prompt_registration_agreement);

        if ( StringUtil.isBlank(username)) {
            errMsg = noEmailInput;
            AlertUtil.showAlert(this, getString(R.string.alert_title), errMsg);
        } else if ( StringUtil.isBlank(password)) {
            errMsg = noPasswordInput;
            AlertUtil.showAlert(this, getString(R.string.alert_title), errMsg);
        } else if ( !StringUtil.has6OrMoreDigits(password) ) {
            errMsg = npassword4digit;
            AlertUtil.showAlert(this, getString(R.string.alert_title), errMsg);
        }
         else if (! ( password.contentEquals(confirmPassword) )) {
                errMsg = confirmPasswordNotMatch;
                AlertUtil.showAlert(this, getString(R.string.alert_title), errMsg);
        } else if ( !StringUtil.isValidEmail(username) ) {
                errMsg = emailInputInvalid;
            AlertUtil.showAlert(this, getString(R.string.alert_title), errMsg);
        }
         else if (firstname.isEmpty()) {
                errMsg = noPhoneNoInput;
            AlertUtil.showAlert(this, getString(R.string.alert_title), errMsg);
        } else if (!reminder.isChecked()) {
            errMsg = registrationAgreement;
            AlertUtil.showAlert(this, getString(R.string.alert_title), errMsg);
        }  
        else {
            return true;
        }
        
        return false;

    }

    @Override
    protected int getLayout() {
        return R.layout.activity_email_registration;
    }
}
