/*
 * Keeps the app's login session for AndroidQuery requests. When constructed it loads credentials,
 * the session id and a vendor's temporary session id from the default shared preferences, and it
 * writes them back after each successful login. auth, login and reauth all build the same request
 * through apply, which posts either a username and password or a Facebook id and token to a login
 * endpoint. A response whose sessionId is longer than ten characters becomes the new sid, and a
 * vendor login also stores its brand and store. getNetworkUrl appends that sid to the URLs passed
 * to it, and a 401 status marks the session as expired.
 */
package com.elvovia.sodacard;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elvovia.base.data.Data;
import com.elvovia.data.Brand;
import com.elvovia.data.Store;
import com.elvovia.manager.NearbySearchManager;
import com.elvovia.manager.ProfileManager;
import com.elvovia.util.PrefUtility;
import com.androidquery.auth.AccountHandle;
import com.androidquery.callback.AbstractAjaxCallback;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AuthHandle extends AccountHandle implements Serializable{

    private static final long serialVersionUID = 1L;

    /**
     * These fields mirror the preference keys below. memberId is assigned only in initialize, so
     * storeToken writes back whatever value was loaded.
     */
    private String sid, user, password, facebookId, fbToken, tempSid;
    private Long memberId;
    private final static String TOKEN = "auth.token";
    private final static String USER = "auth.user";
    private final static String FBUSER = "auth.fbuser";
    private final static String FBTOKEN = "auth.fbtoken";
    private final static String PASSWORD = "auth.password";

    private final static String USER_TYPE = "auth.user.type";
    private final static String MERCHANT_BRAND = "merchant.brand";
    private final static String MERCHANT_STORE = "merchant.store";
    private final static String MEMBER_ID = "auth.memberId";

    private final static String TEMP_TOKEN = "auth.temptoken";

    public AuthHandle(){
        initialize();
    }

    /**
     * Each field stays null when its key was never stored or was cleared by unauth. A stored
     * member id that Long.valueOf cannot parse leaves memberId null instead of throwing.
     */
    private void initialize(){
        sid = fetchPref(TOKEN);
        user = fetchPref(USER);
        password = fetchPref(PASSWORD);
        tempSid = fetchPref(TEMP_TOKEN);

        facebookId = fetchPref(FBUSER);
        fbToken = fetchPref(FBTOKEN);

        String strMemberId = fetchPref(MEMBER_ID);
        if(strMemberId != null) {
            try {
                this.memberId = Long.valueOf(strMemberId);
            }catch (Exception ex){

            }
        }

    }

    /**
     * Only updates memory; storeToken persists these values after the next successful login.
     */
    public void setUser(String id , String password){
        this.user = id;
        this.password = password;
    }

    public void setFbUser(String id , String fbToken){
        this.facebookId = id;
        this.fbToken = fbToken;
    }

    public Long getMemberId(){
        return memberId;
    }

    /**
     * Reads the application-wide default preferences, so every AuthHandle instance sees the same
     * stored values.
     */
    private String fetchPref(String key){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MainApplication.getContext());
        return pref.getString(key, null);
    }

    /**
     * Persists the given session id together with the current credential fields, each through its
     * own editor apply.
     */
    public void storeToken(String sid){
        storePref(TOKEN, sid);
        storePref(USER, user);
        storePref(PASSWORD, password);

        storePref(MEMBER_ID, String.valueOf(memberId));

        storePref(FBUSER, facebookId);
        storePref(FBTOKEN, fbToken);
    }

    private void storePref(String key, String value){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainApplication.getContext()).edit();
        editor.putString(key, value);
        AQUtility.apply(editor);
    }

    /**
     * Counts as logged in whenever a session id was loaded or obtained; the server is not asked
     * whether it is still valid.
     */
    @Override
    public boolean authenticated(){
        return sid != null;
    }

    /**
     * Clears every stored session, credential, merchant and push-token key, plus nearby search
     * state and the profile language flag. In memory only sid is reset, so the other fields keep
     * their values until a new AuthHandle is constructed.
     */
    @Override
    public void unauth(){
        sid = null;
        storePref(TOKEN, null);
        storePref(USER, null);
        storePref(PASSWORD, null);
        storePref(MEMBER_ID, null);

        storePref("GCM_TOKEN", null);
        storePref(MERCHANT_STORE, null);
        storePref(MERCHANT_BRAND, null);
        storePref(USER_TYPE, null);

        storePref(TEMP_TOKEN, null);

        // user logout from facebook
        storePref(FBUSER, null);
        storePref(FBTOKEN, null);

        PrefUtility.put("ticket.store", (Serializable) null);

        NearbySearchManager.getInstance().reset();
        ProfileManager.getDefault().setUpdateProfileLangauge(false);

        AQUtility.debug("unauth executed");
    }

    /**
     * The callback runs when the login request finishes. A missing JSON body is reported as
     * network failure -101, and a body without a long enough sessionId is reported as credential
     * failure 401.
     */
    @Override
    public void auth(){
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>(){

            @Override
            public void callback(String url, JSONObject jo, AjaxStatus status){

                AQUtility.debug("auth", jo);

                if(jo != null){

                    String sid = jo.optString("sessionId", null);
                    String type = jo.optString("type", "");

                    // A sessionId must be longer than ten characters, so a ten-character value is
                    // treated as bad credentials.
                    if(sid != null && sid.length() > 10){
                        AuthHandle.this.sid = sid;
                        storeToken(sid);

                        // Only vendor logins store brand and store; other login types leave
                        // previously stored merchant data as it is.
                        if (type.equals("vendor")) {
                            Brand brand = Data.transform(Brand.class, jo.optJSONObject("brand"));
                            Store store = Data.transform(Store.class, jo.optJSONObject("store"));

                            storeMerchant(brand, store, type);
                        }

                        AuthHandle.this.success(MainApplication.getContext());
                    }else{
                        AuthHandle.this.failure(MainApplication.getContext(), 401, "ERROR_CREDENTIAL");
                    }

                    AQUtility.debug("sid", sid);

                }else{
                    AuthHandle.this.failure(MainApplication.getContext(), -101, "ERROR_NETWORK");
                }
            }
        };

        apply(cb);
        cb.async(MainApplication.getContext());
    }

    /**
     * Sends the same request as auth, but the caller's callback handles the response, so nothing
     * is stored here.
     */
    public void login(AjaxCallback<JSONObject> cb){
        apply(cb);
        cb.async(MainApplication.getContext());
    }

    // sets up the login request with the stored credentials
    private void apply(AjaxCallback<JSONObject> cb){
        Map<String, Object> params = new HashMap<String, Object>();

        String key="/api/v1/reward/login.json";

        // A non-empty username takes priority over Facebook credentials. When neither is present,
        // the request goes to the username endpoint with no parameters.
        if((user != null) && (!user.isEmpty())){
            params.put("username", user);
            params.put("password", password);

            AQUtility.debug("auth with fbtoken", user);
        }else if (fbToken != null) {

            key = "/api/v1/reward/flogin.json";
            params.put("facebookId", facebookId);
            params.put("token", fbToken);

            AQUtility.debug("auth with fbtoken", facebookId);
        }

        // The endpoint path is appended to the base string returned by PrefUtility.getSecure().
        String url = PrefUtility.getSecure() + key;

        AQUtility.debug("auth with", url);

        cb.url(url).type(JSONObject.class).params(params);
    }

    @Override
    public String getNetworkUrl(String url){

        String newUrl;
        // For example, "/list.json" becomes "/list.json?sid=abc", while "/list.json?page=2"
        // becomes "/list.json?page=2&sid=abc".
        if(url.indexOf('?') == -1){
            newUrl = url + "?";
        }else{
            newUrl = url + "&";
        }

        // '|' is not valid in a url, so the vendor session id is escaped
        if (isUserVendor()) {
            // If tempSid is null, replace throws and the catch falls back to the regular sid. The
            // encoded value is written back to tempSid, so "a|b" stays "a%7Cb" for this call and
            // every later one.
            try {
                tempSid = tempSid.replace("|", "%7C");
                newUrl = newUrl + "sid=" + tempSid;
            }catch (Exception e) {
                newUrl = newUrl + "sid=" + sid;
            }
        }else {
            newUrl = newUrl + "sid=" + sid;
        }

        return newUrl;
    }

    @Override
    public String getCacheUrl(String url){
        return getNetworkUrl(url);
    }

    @Override
    public boolean expired(AbstractAjaxCallback<?, ?> cb, AjaxStatus status){
        return status.getCode() == 401;
    }

    /**
     * Logs in again synchronously with the same request as auth, because block waits for the
     * response before getResult is read. On success it updates sid and the stored tokens the same
     * way auth does, while a missing or short sessionId leaves the old sid in place. It returns
     * true on every path, including a failed or throwing login.
     */
    @Override
    public boolean reauth(AbstractAjaxCallback<?, ?> cb){

        AQUtility.debug("reauth check");
        try{
            AjaxCallback<JSONObject> callback = new AjaxCallback<JSONObject>();
            apply(callback);
            callback.async(MainApplication.getContext());

            // this will wait until the invocation is done
            callback.block();

            JSONObject jo = callback.getResult();
            AQUtility.debug("reauth jo", jo);
            if(jo != null){
                // check if valid
                String sid = jo.optString("sessionId", null);
                String type = jo.optString("type", "");

                if(sid != null && sid.length() > 10){
                    this.sid = sid;
                    storeToken(sid);

                    if (type.equals("vendor")) {
                        Brand brand = Data.transform(Brand.class, jo.optJSONObject("brand"));
                        Store store = Data.transform(Store.class, jo.optJSONObject("store"));
                        storeMerchant(brand, store, type);
                    }

                    AQUtility.debug("new token", sid);
                }

            }

        } catch(Exception e){
            AQUtility.report(e);
        }

        return true;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Stored through PrefUtility, which isUserVendor and the merchant getters read back. The
     * stored type decides whether getNetworkUrl sends tempSid.
     */
    public void storeMerchant(Brand brand, Store store, String loginType) {
        PrefUtility.put(MERCHANT_BRAND, brand);
        PrefUtility.put(MERCHANT_STORE, store);
        PrefUtility.put(USER_TYPE, loginType);
    }

    public Brand getMerchantBrand() {
        return PrefUtility.getObject(Brand.class, MERCHANT_BRAND);
    }


    public Store getMerchantStore() {
        return PrefUtility.getObject(Store.class, MERCHANT_STORE);
    }

    public boolean isUserVendor() {
        return PrefUtility.get(USER_TYPE, "").equals("vendor");
    }


    /**
     * Writes only the preference. The in-memory tempSid used by getNetworkUrl changes only through
     * setTempSid, clearTempToken or a new AuthHandle.
     */
    public void storeTempToken(String tempToken) {
        storePref(TEMP_TOKEN, tempToken);
    }

    /**
     * Clears both memory and the preference, so a vendor's URLs fall back to the regular sid.
     */
    public void clearTempToken() {
        tempSid = null;
        storePref(TEMP_TOKEN, null);
    }

    public void setTempSid(String tempSid) {
        this.tempSid = tempSid;
    }

    public String getTempSid() {
        return tempSid;
    }

    public String getSid() {
        return sid;
    }

}
