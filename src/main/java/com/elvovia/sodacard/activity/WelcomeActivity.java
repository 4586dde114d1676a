package com.elvovia.sodacard.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.elvovia.data.Profile;
import com.elvovia.manager.ProfileManager;
import com.elvovia.manager.StartupManager;
import com.elvovia.proximity.BeaconRangeService;
import com.elvovia.sodacard.BaseActivity;
import com.elvovia.sodacard.MainApplication;
import com.elvovia.sodacard.fragment.StartPageFragment;
import com.facebook.internal.CallbackManagerImpl;
import com.soda.mobile.android.R;

import org.json.JSONObject;

/**
 * Start screen: a signed-in member goes home and a staff account to the scanner; anyone else gets
 * the start page, whose register, sign-in and PIN results come back here.
 */
public class WelcomeActivity extends BaseActivity implements ProfileManager.ProfileListner, StartupManager.StartupListener {

    public static final String LOGOUT = "LOGOUT";
    public static final String PUSH_MESSAGE = "pushMessage";

    private static final int PIN_REQUEST = 10003;
    // result codes of SigninActivity, RegisterActivity and PinActivity
    static final int RESULT_SIGNED_IN = 2;
    static final int RESULT_SMS_PIN = 9564;
    static final int RESULT_VERIFIED = 9565;

    private String pushMessage;
    private ProgressDialog pDialog;

    @Override
    protected int getLayout() {
        return R.layout.activity_welcome;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        pDialog = getProgressDialog(getString(R.string.loading));
        // The screens read the startup data (tags, regions, terms): the first start waits for it.
        StartupManager startup = StartupManager.getDefault();
        if (startup.isInitRequired()) {
            pDialog.show();
            startup.check(this, this);
        } else {
            startup.check(this);
            handleIntent(getIntent());
        }
    }

    @Override
    public void startupCallback(JSONObject json) {
        // Home can't run without the startup data: a failed fetch is asked again once OK is tapped.
        if (json == null) {
            new AlertDialog.Builder(this).setMessage(R.string.prompt_no_internet_connection).setCancelable(false)
                    .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            StartupManager.getDefault().check(WelcomeActivity.this, WelcomeActivity.this);
                        }
                    }).show();
            return;
        }
        pDialog.dismiss();
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // A push that arrives before sign-in is kept and handed to home once signed in.
        String push = intent.getStringExtra(PUSH_MESSAGE);
        if (push != null) pushMessage = push;

        ProfileManager pm = ProfileManager.getDefault();
        if (intent.getBooleanExtra(LOGOUT, false)) {
            intent.removeExtra(LOGOUT);
            if (pm.isSignedIn()) pm.logout();
            BeaconRangeService.stop(this);
            showStartPage();
        } else if (pm.isSignedIn()) {
            callHomeView();
        } else {
            showStartPage();
        }
    }

    private void showStartPage() {
        if (getSupportFragmentManager().findFragmentById(R.id.fl_welcome) instanceof StartPageFragment) return;
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_welcome, new StartPageFragment()).commit();
    }

    /**
     * Staff accounts open the scanner; members open the main screen with any pending push.
     */
    public void callHomeView() {
        Intent intent;
        if (ah.isUserVendor()) {
            intent = new Intent(this, CaptureActivityAnyOrientation.class);
        } else {
            intent = new Intent(this, NavDrawerActivity.class);
            if (pushMessage != null) intent.putExtra(PUSH_MESSAGE, pushMessage);
        }
        startActivity(intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode()) {
            MainApplication.getFacebookCallbackManager().onActivityResult(requestCode, resultCode, data);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_SIGNED_IN) {
            callHomeView();
        } else if (resultCode == RESULT_SMS_PIN && data != null) {
            Intent intent = new Intent(this, PinActivity.class);
            intent.putExtra("username", data.getStringExtra("username"));
            intent.putExtra("password", data.getStringExtra("password"));
            startActivityForResult(intent, PIN_REQUEST);
        } else if (resultCode == RESULT_VERIFIED) {
            // The credentials are set but no session exists yet: loading the profile signs in.
            pDialog.show();
            ProfileManager.getDefault().refresh(this);
        }
    }

    @Override
    public void profileCallback(Profile profile) {
        pDialog.dismiss();
        if (profile != null) {
            callHomeView();
        } else {
            ProfileManager.getDefault().logout();
            showToast(R.string.prompt_invald_credentials);
        }
    }
}
