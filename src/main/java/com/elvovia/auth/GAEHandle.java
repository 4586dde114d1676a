/*
 * Signs the user in to an App Engine backend in a chain of asynchronous steps. First it picks a
 * Google account on the device, either the stored active account or one chosen in a dialog. A
 * background task then gets a Google auth token of type "ah", and the host's /_ah/login trades
 * that token for an ACSID or SACSID cookie. Finally the cookie is posted to /api/v2/login, and the
 * returned sessionId becomes the token. The token is saved in default shared preferences with the
 * member id and admin flag, and is attached to every network and cache URL.
 */
package com.elvovia.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.elvovia.base.MainApplication;
import com.androidquery.AQuery;
import com.androidquery.auth.AccountHandle;
import com.androidquery.callback.AbstractAjaxCallback;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

public class GAEHandle extends AccountHandle implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener{
	
	/**
	 * Keys in the default shared preferences; the T6_* keys are written through the application
	 * context, so the static methods can use them without an Activity.
	 */
	private static final String GAE_TOKEN = "aq.gae.token";
	private static final String T6_USER = "t6.auth.user";
	private static final String T6_PASSWORD = "t6.auth.password";
	
	private static final String T6_TOKEN = "t6.auth.token";
	private static final String T6_ADMIN = "t6.auth.admin";
	private static final String T6_MID = "t6.auth.mid";
	/**
	 * Also used as a sentinel: passing this key as the constructor's email means "use the stored
	 * active account".
	 */
	private static final String ACTIVE_ACCOUNT = "aq.account";
	private AccountManager am;
	/**
	 * Account for the current flow, set by auth(Account) before Task runs; while it is null,
	 * reauth returns false.
	 */
	private Account acc;
	/**
	 * Accounts listed in the dialog; onClick's index refers to this array, so it must match the
	 * titles shown.
	 */
	private Account[] accs;
	private Activity act;
	private String email;
	/**
	 * Session id; read from preferences at construction, so a saved session counts as
	 * authenticated without a new login.
	 */
	private String token;
	private String type = "ah";
	private String host;

	public GAEHandle(Activity act, String host, String email){
		
		// If no active account is stored, email becomes null and auth() falls back to the chooser
		// dialog.
		if(ACTIVE_ACCOUNT.equals(email)){
			email = getActiveAccount(act);
		}
		
		this.act = act;
		this.host = host;
		this.email = email;
		am = AccountManager.get(act);
		token = fetchPref(T6_TOKEN);
	}
	
	/**
	 * With a known email, only a com.google account of that exact name starts the flow; if none
	 * matches, the method returns without starting a task or reporting failure.
	 */
	@Override
	protected void auth() {
		
		if(email == null){
			
			accountDialog();
			
		}else{
			Account[] accounts = am.getAccountsByType("com.google");
			
			for(int i = 0; i < accounts.length; i++){
				Account acc = accounts[i];
				if(email.equals(acc.name)){
					auth(acc);
					return;
				}
			}
		}
		
	}
	
	private String getToken(){
		return PreferenceManager.getDefaultSharedPreferences(act).getString(GAE_TOKEN, null);
	}

	/**
	 * Returns null when the key was never stored.
	 */
	private static String fetchPref(String key){
		return PreferenceManager.getDefaultSharedPreferences(MainApplication.getContext()).getString(key, null);
	}
	
	private void storeToken(String token){
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(act).edit();
		editor.putString(GAE_TOKEN, token);
		AQUtility.apply(editor);
	}
	
	/**
	 * Every value is stored as a string, so admin becomes "true" or "false"; mid must be non-null
	 * because toString is called on it. Passing null for user or pwd, as loginCb does, removes
	 * that key.
	 */
	public static void storeCredential(String user, String pwd, Long mid, String token, boolean admin){
		
		storePref(T6_MID, mid.toString());
		storePref(T6_TOKEN, token);
		
		storePref(T6_USER, user);
		storePref(T6_PASSWORD, pwd);
		
		storePref(T6_ADMIN, ""+admin);
	}
	
	private static void storePref(String key, String value){
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainApplication.getContext()).edit();
		editor.putString(key, value);
		AQUtility.apply(editor);
	}
	
	/**
	 * Drops the cached Google token and blocks the calling thread for a new one; on any exception
	 * the token is cleared and false tells the caller that reauth failed.
	 */
	@Override
	public boolean reauth(AbstractAjaxCallback<?, ?> cb){
		if(acc == null){
			return false;
		}
		am.invalidateAuthToken(acc.type, token);
		try {
			token = am.blockingGetAuthToken(acc, type, true);
			AQUtility.debug("re token", token != null);
		} catch (Exception e) {
			AQUtility.debug(e);
			token = null;
		}
		return token != null;
	}

	public String getType(){
		return type;
	}
	
    /**
     * With exactly one account the dialog is skipped; with none, an empty list is shown and only
     * cancelling ends the flow.
     */
    private void accountDialog() {
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(act);
    	
    	accs = am.getAccountsByType("com.google");
    	
    	if(accs.length == 1){
    		auth(accs[0]);
    		return;
    	}
    	
    	String[] titles = new String[accs.length];
    	
    	for(int i = 0; i < titles.length; i++){
    		titles[i] = accs[i].name;
    	}
    	
    	// This object handles both outcomes, so picking an item continues in onClick and
    	// dismissing it ends in onCancel with a failure.
    	builder.setItems(titles, this);
		builder.setOnCancelListener(this);
		AlertDialog dialog = builder.create();
		AQuery aq = new AQuery(act);
		aq.show(dialog);
    	
	}

	/**
	 * Remembers the choice as the active account, so a later handle built with ACTIVE_ACCOUNT
	 * skips the dialog.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		Account acc = accs[which];
		
		AQUtility.debug("acc", acc.name);
		
		setActiveAccount(act, acc.name);
		
		auth(acc);
	}
	
	public static void setActiveAccount(Context context, String email){
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(ACTIVE_ACCOUNT, email).commit();
	}
	
	public static String getActiveAccount(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getString(ACTIVE_ACCOUNT, null);
	}
	
	/**
	 * Fetches the Google token off the UI thread; passing act lets AccountManager launch any
	 * consent screen from that activity.
	 */
	private class Task extends AsyncTask<String, String, Bundle>{

		@Override
		protected Bundle doInBackground(String... params) {

			
			try {
				AccountManagerFuture<Bundle> res = am.getAuthToken(acc, type, null, act, null, null);
				return res.getResult();
			} catch (OperationCanceledException e) {
			} catch (AuthenticatorException e) {
				AQUtility.debug(e);
			} catch (Exception e) {
				AQUtility.debug(e);
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Bundle b){

			// A result without KEY_AUTHTOKEN, or null after a cancel or error, ends the flow as
			// "rejected".
			if(b != null && b.containsKey(AccountManager.KEY_AUTHTOKEN)){
				String tk = b.getString(AccountManager.KEY_AUTHTOKEN);
				AQUtility.debug("gae client auth token", tk != null);
				ajaxGAECookie(tk);
			}else{
				failure(act, AjaxStatus.AUTH_ERROR, "rejected");
			}
			
		}
		
	}

	private void auth(Account acc) {
		this.acc = acc;
		new Task().execute();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		failure(act, AjaxStatus.AUTH_ERROR, "cancel");
	}
	
	@Override
	public boolean expired(AbstractAjaxCallback<?, ?> cb, AjaxStatus status) {
		int code = status.getCode();
		
		return code == 401 || code == 403;
	}
	
	@Override
	public String getNetworkUrl(String url) {
		
		// A missing https is only reported; the URL is still built and used.
		if(url.contains("sampleshop") && !url.contains("https://")){
			AQUtility.report(new IllegalStateException("Need https for member request!"));
		}
		
		// Example: "h/a" with token abc gives "h/a?sid=abc"; "h/a?x=1" gives "h/a?x=1&sid=abc".
		char pre = '?';
		
		if(url.indexOf('?') != -1){
			pre = '&';
		}
		
		return url+pre+"sid="+token;
	}
	
	@Override
	public String getCacheUrl(String url) {
		// The token goes in the fragment so cached responses are kept apart per session, e.g.
		// "h/a#abc".
		return url + "#" + token;
	}
	
	@Override
	public boolean authenticated() {
		return token != null;
	}
	
	
	// Exchanges the Google auth token for an App Engine session cookie.
	private void ajaxGAECookie(String token) {
				
		String url = host+"/_ah/login?continue=http://localhost/&auth=" + token;
		AjaxCallback<byte[]> cb = new AjaxCallback<byte[]>();
		// The result is delivered to the method named cookieCb; NoRedirect makes the login
		// response, which carries the cookie, come back as is.
		cb.weakHandler(this, "cookieCb").auth(new NoRedirect());
		new AQuery(act).ajax(url, byte[].class, cb);
	}

	// android-query 0.25.9 has no redirect(false): this handle turns redirects off on the request itself.
	private static class NoRedirect extends AccountHandle {
		/**
		 * Reports itself as authenticated and never expired, so AQuery just applies it to the
		 * request with no auth flow or retry.
		 */
		public boolean authenticated() { return true; }
		protected void auth() {}
		public boolean expired(AbstractAjaxCallback<?, ?> cb, AjaxStatus status) { return false; }
		public boolean reauth(AbstractAjaxCallback<?, ?> cb) { return false; }
		public void applyToken(AbstractAjaxCallback<?, ?> cb, HttpRequest request) {
			request.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, false);
		}
	}
	
	/**
	 * The first cookie named ACSID or SACSID wins; if neither is present, the flow fails as
	 * "rejected".
	 */
	public void cookieCb(String url, byte[] data, AjaxStatus status){

		AQUtility.debug("cookieCb", status.getCode());
		
		String cookieValue = null;
		for (Cookie c : status.getCookies()) {
			
			AQUtility.debug("cookie name", c.getName());
			
			final String cookieName = c.getName();
			if ("ACSID".equals(cookieName) || "SACSID".equals(cookieName)) {
				cookieValue = c.getValue();
				break;
			}
		}
		
		AQUtility.debug("cookie", cookieValue != null);
		
		if(cookieValue != null){
			AQUtility.debug("cookie", cookieValue != null);
			ajaxLogin(cookieValue);
		}else{
			failure(act, AjaxStatus.AUTH_ERROR, "rejected");
		}
	}
	
	/**
	 * Because params are given, AQuery posts the request; the cookie value is always sent under
	 * the name SACSID, even when it arrived as ACSID.
	 */
	private void ajaxLogin(String cookie){
		
		String url = host+"/api/v2/login";
		
		Map<String,String> params = new HashMap<String,String>();
		
		params.put("type", "google");
		
		AQuery aq = new AQuery(act);
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();

		cb.cookie("SACSID", cookie).weakHandler(this, "loginCb");
		
		aq.ajax(url, params, JSONObject.class, cb);
	}
	
	/**
	 * A missing or invalid body fails with code -1. Otherwise memberId defaults to 0 and admin to
	 * false, and the token is set before success() so authenticated() already holds for waiting
	 * requests.
	 */
	public void loginCb(String url, JSONObject jo, AjaxStatus status){
		
		AQUtility.debug("loginCb", status.getCode());
		
		if(jo == null || !jo.has("sessionId")){
			failure(act, -1, "auth failed");
		}else{
			Long mid = jo.optLong("memberId", 0);
			String sid = jo.optString("sessionId");
			boolean admin = jo.optBoolean("admin", false);
			token = sid;
			storeCredential(null, null, mid, sid, admin);
			success(act);
		}
	}
	
}
