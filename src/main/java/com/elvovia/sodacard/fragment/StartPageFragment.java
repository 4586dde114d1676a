/*
 * Start screen offering email registration, member sign-in or Facebook login. init clears any
 * earlier Facebook session, wires the two buttons and registers a Facebook callback on the
 * application's shared callback manager. A successful Facebook result goes to facebookLogin, which
 * wipes stored credentials and passes the Facebook user id and token to ProfileManager.signinFb,
 * whose answer comes back through profileCallback. pDialog is created in initFb at the end of init
 * and is shown and dismissed across that sign-in round trip, so init has to finish before any
 * login result is handled.
 */
package com.elvovia.sodacard.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;

import com.elvovia.base.AGQuery;
import com.elvovia.data.Profile;
import com.elvovia.manager.ProfileManager;
import com.elvovia.sodacard.BaseFragment;
import com.elvovia.sodacard.MainApplication;
import com.elvovia.sodacard.activity.RegisterActivity;
import com.elvovia.sodacard.activity.SigninActivity;
import com.elvovia.sodacard.activity.WelcomeActivity;
import com.elvovia.util.AlertUtil;
import com.elvovia.util.ViewUtil;
import com.androidquery.util.AQUtility;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.soda.mobile.android.R;

import java.util.Date;

public class StartPageFragment extends BaseFragment implements ProfileManager.ProfileListner{
	private ProgressDialog pDialog;
	private LoginButton loginButton;

	@Override
	protected void init() {

		// Any exception from logging out of Facebook is swallowed, so screen setup still continues
		// when there is no session to clear.
		try {
			LoginManager.getInstance().logOut();
		}catch (Exception e){

		}

		// Handlers are bound by method name, so renaming registerClicked or loginClicked silently
		// breaks these buttons.
		aq.id(R.id.b_start_email_register).clicked(this, "registerClicked");
		aq.id(R.id.b_start_member_login).clicked(this, "loginClicked");

		loginButton = (LoginButton)aq.id(R.id.b_facebook).getView();
		loginButton.setReadPermissions("public_profile", "user_birthday","email");
		CallbackManager callbackManager = MainApplication.getFacebookCallbackManager();

		loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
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
			public void onError(FacebookException exception) {
				AQUtility.debug("onError", exception);
				AlertUtil.showAlert(act, getString(R.string.title_notice), getString(R.string.prompt_no_internet_connection));
			}
		});
		ProfileManager.getDefault().setLastSurvey(new Date());
		initFb();
	}

	private void initFb(){
		ViewUtil.initFacebookButton(act, loginButton);
		pDialog = act.getProgressDialog(getString(R.string.loading));
	}

	private void facebookLogin(LoginResult loginResult) {
		AccessToken token = loginResult.getAccessToken();
		String fbId = token.getUserId();
		String bterToken = token.getToken();
		Date expires = token.getExpires();
		AQUtility.debug("auth with fbtoken", fbId + ":" + expires);
		// The dialog stays up until profileCallback dismisses it, whichever way sign-in ends.
		pDialog.show();
		ProfileManager pm = ProfileManager.getDefault();
		// Local session, email credentials and Facebook credentials are all cleared first, so the
		// Facebook sign-in does not run alongside values from a previous account.
		pm.logout();
		pm.setCredential(null, null);
		pm.setFBCredential(null, null);
		pm.signinFb(fbId, bterToken, this);
	}
	@Override
	public void profileCallback(Profile profile){
		pDialog.dismiss();
		// A null profile means the Facebook sign-in failed; a non-null one moves the host on,
		// which assumes the host is a WelcomeActivity, otherwise the cast throws.
		if (profile != null){
			AQUtility.debug("profile cb", profile);
			AQUtility.debug("Facebook signed in success!");
			((WelcomeActivity)act).callHomeView();
		} else {
			act.showToast("Login Error");
		}
	}

	public void registerClicked(View v) {
		Intent intent = new Intent(getActivity(), RegisterActivity.class);
		// Request codes 10001 (register) and 10002 (sign-in) let the host activity tell the two
		// results apart.
		act.startActivityForResult(intent, 10001);
	}
	public void loginClicked(View v) {
		Intent intent = new Intent(getActivity(), SigninActivity.class);
		act.startActivityForResult(intent, 10002);
	}

	@Override
	protected int getContainerView() {
		return R.layout.fragment_start_page;
	}

}
