/*
 * Keeps the member's profile, credentials and a few locally stored flags behind one shared
 * instance. ajaxProfile sends a profile request carrying the AuthHandle credentials. profileCb
 * stores the parsed profile in memory and in preferences, then hands it to the one waiting
 * listener. getProfile falls back to the saved preferences copy when nothing is in memory. Sign-in
 * sets credentials and then refreshes; logout sends a logout request, clears the credentials and
 * the profile, and resets the survey and counter preferences.
 */
package com.elvovia.manager;

import android.content.Context;

import com.elvovia.base.callback.GcmRegisterCallback;
import com.elvovia.base.data.Data;
import com.elvovia.data.Membership;
import com.elvovia.data.Profile;
import com.elvovia.sodacard.AuthHandle;
import com.elvovia.sodacard.MainApplication;
import com.elvovia.sodacard.api.URLRecords;
import com.elvovia.util.PrefUtility;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ProfileManager {

    private AQuery aq;
    private Context context;
    private AuthHandle auth;

    /**
     * Set to true by every profile response; callers read it through reload() and clear it with
     * setReload.
     */
    private boolean reload = false;
    /**
     * True while a profile request is in flight; ajaxProfile calls made meanwhile return at once
     * until profileCb clears it.
     */
    private boolean busy;

    private static ProfileManager singleton;

    /**
     * One-shot receiver of the next profile response; a newer registration replaces an older one.
     */
    private ProfileListner listener;
    private Profile profile;

    /**
     * Key for the raw "data" object of the last profile response, from which getProfile rebuilds
     * the profile.
     */
    private static String PROFILE_PREF_KEY = "elvovia.sodacard.profile";

    /**
     * Holds the boolean behind setFirstTime and isFirstTime.
     */
    private static String PROFILE_EDIT_COUNTER_PREF_KEY = "elvovia.sodacard.profile.edit";
    private static String PROFILE_APP_COUNTER_PREF_KEY = "elvovia.sodacard.profile.counter";
    private static String PROFILE_SURVEY_PREF_KEY = "elvovia.sodacard.profile.survey";
    private static String PROFILE_SURVEY_DATE_PREF_KEY = "elvovia.sodacard.profile.survey.date";
    public static String PROFILE_UPDATE_LANGUAGE = "update.profile.language";


    public static ProfileManager getDefault() {
        if (singleton == null) {
            singleton = new ProfileManager();
        }
        return singleton;
    }

    public static Profile getDefaultProfile() {
        return ProfileManager.getDefault().getProfile();
    }

    private ProfileManager() {
        context = MainApplication.getContext();
        aq = new AQuery(context);
        auth = new AuthHandle();
    }


    public void init(ProfileListner listener) {
        this.listener = listener;
        ajaxProfile(-1l);
    }

    public void refresh() {
        refresh(null);
    }

    /**
     * If a request is already in flight, the new listener is still stored and receives that
     * earlier request's response.
     */
    public void refresh(ProfileListner listener) {
        this.listener = listener;
        ajaxProfile(-1l);
    }


    /**
     * Requires a loaded profile. A membership with a matching id replaces the existing one in
     * place; an unseen id is inserted at index 0, so the newest membership comes first.
     */
    public void update(Membership membership) {
        List<Membership> memberships = profile.getMemberships();
        boolean exists = false;
        for (int n = 0; n < memberships.size(); n++) {
            if (memberships.get(n).getId() == membership.getId()) {
                memberships.set(n, membership);
                exists = true;
                break;
            }
        }
        if (!exists) {
            memberships.add(0, membership);
        }
        profile.setMemberships(memberships);
    }

    /**
     * Returns null when nothing is in memory and no profile has been saved.
     */
    public Profile getProfile() {
        // Lazily loaded from the saved preferences.
        if (profile == null) {
            JSONObject jo = PrefUtility.getJSON(PROFILE_PREF_KEY);
            if (jo != null) {
                profile = new Profile(jo);
            }
        }

        return profile;
    }
    
    public void logout() {
        // The session id is read and the logout request is queued before auth.unauth() runs.
        ajaxLogout(auth.getSid());

        auth.unauth();
        profile = null;
        listener = null;
        // Resets local state as follows: not surveyed, last survey set to now, app counter 0, and
        // first time true.
        setIsSurveyed(false);
        setLastSurvey(new Date());
        setAppCounter(0);
        setFirstTime(true);


        GcmRegisterCallback.clear();
    }

    private void ajaxLogout(String sid) {
        String logoutUrl = PrefUtility.getSecure() + "/api/v1/reward/logout.json";
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("app", MainApplication.getAppId());
        param.put("deviceId", PrefUtility.getDeviceId());
        param.put("sid", sid);
        aq.ajax(logoutUrl, param, JSONObject.class, this, "logoutCb");
    }

    public void logoutCb(String url, JSONObject json, AjaxStatus status) {
        AQUtility.debug("logout cb", json);
    }

    public boolean isSignedIn() {
        return auth.authenticated();
    }

    public void setCredential(String username, String password) {
        auth.setUser(username, password);
    }

    public void setFBCredential(String id, String token) {
        auth.setFbUser(id, token);
    }

    public void signin(String username, String password, ProfileListner listner) {
        setCredential(username, password);
        refresh(listner);
    }

    public void signinFb(String id, String token, ProfileListner listner) {
        setFBCredential(id, token);
        refresh(listner);
    }

    private void ajaxProfile(long expiredInMilliseconds) {
        if (busy) return;

        String profileUrl = PrefUtility.getSecure() + "/api/v1/reward/member/me.json";
        profileUrl = URLRecords.addUrlLocale(profileUrl);
        busy = true;
        AQUtility.debug("expire?", expiredInMilliseconds);
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
        // Responses go to AQuery's persistent file cache; every caller here passes -1 as the
        // expiry.
        cb.url(profileUrl).type(JSONObject.class).fileCache(true).expire(expiredInMilliseconds).handler(this, "profileCb").policy(AQuery.CACHE_PERSISTENT);
        aq.auth(auth).ajax(cb);
    }

    /**
     * A null response keeps the previous profile, and the listener still receives that profile,
     * which may be null.
     */
    public void profileCb(String url, JSONObject json, AjaxStatus status) {
        busy = false;
        reload = true;
        AQUtility.debug("profile cb", json);
        if (json != null) {
            JSONObject jo = json.optJSONObject("data");
            profile = Data.transform(Profile.class, jo);
            PrefUtility.put(PROFILE_PREF_KEY, jo);
        }

        if (listener != null) {
            // The listener is cleared before it is called, so the callback can register a new
            // listener without that one being wiped afterwards.
            ProfileListner l = listener;
            listener = null;
            l.profileCallback(profile);
        }
    }

    /**
     * The listener is answered by the profile refetch that follows the language post.
     */
    public void updateUserLanguage(ProfileListner listner) {
        this.listener = listner;
        ajaxUpdateUser();
    }

    private void ajaxUpdateUser() {
        String editUrl = PrefUtility.getSecure() + URLRecords.PROFILE_EDIT_URL;
        editUrl = URLRecords.addUrlLocale(editUrl);

        Map<String, String> param = new HashMap<String, String>();
        param.put("language", StartupManager.getStartupLocale());

        AQUtility.debug("update profile", param);

        // Two requests go out. This one carries no parameters, and its response is only logged.
        // The next one posts the language and
        // then refetches the profile.
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                AQUtility.debug("update profile", json);
            }
        };
        cb.url(editUrl).type(JSONObject.class).policy(AQuery.CACHE_PERSISTENT);
        aq.auth(auth).ajax(cb);

        // AQuery sends a request with a parameter map as a POST. The refetch in its callback is
        // dropped if another profile request is still in flight.
        aq.auth(auth).ajax(editUrl, param, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                AQUtility.debug("update profile", json);
                ajaxProfile(-1l);
            }
        });
    }

    public void setFirstTime(boolean isFirst) {
        PrefUtility.put(PROFILE_EDIT_COUNTER_PREF_KEY, isFirst);
    }

    public void setAppCounter(long counter) {
        PrefUtility.put(PROFILE_APP_COUNTER_PREF_KEY, counter);
    }

    public void setLastSurvey(final Date lastSurvey) {
        PrefUtility.put(PROFILE_SURVEY_DATE_PREF_KEY, lastSurvey.getTime());
    }

    public void setIsSurveyed(boolean isSurvey) {
        PrefUtility.put(PROFILE_SURVEY_PREF_KEY, isSurvey);
    }

    /**
     * Defaults to true when the flag was never stored.
     */
    public boolean isFirstTime() {
        return PrefUtility.getBoolean(PROFILE_EDIT_COUNTER_PREF_KEY, true);
    }

    public long getAppCounter() {
        return PrefUtility.getLong(PROFILE_APP_COUNTER_PREF_KEY, 0l);
    }

    /**
     * With no date stored, this returns the current time, so an unset survey date reads as just
     * now.
     */
    public long getLastSurvey() {
        Date newDate = new Date();
        return PrefUtility.getLong(PROFILE_SURVEY_DATE_PREF_KEY, newDate.getTime());
    }

    public boolean isSurveyed() {
        return PrefUtility.getBoolean(PROFILE_SURVEY_PREF_KEY, false);
    }

    public boolean reload() {
        return reload;
    }

    public void setReload(boolean r) {
        reload = r;
    }

    public boolean hasUpdatedLanguage() {
        return PrefUtility.getBoolean(PROFILE_UPDATE_LANGUAGE, false);
    }

    public void setUpdateProfileLangauge(boolean isUpdated) {
        PrefUtility.put(PROFILE_UPDATE_LANGUAGE, isUpdated);
    }


    /**
     * profileCallback runs at most once per registration, called from profileCb.
     */
    public interface ProfileListner {
        void profileCallback(Profile profile);
    }
}
