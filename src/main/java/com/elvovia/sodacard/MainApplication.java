package com.elvovia.sodacard;

import com.elvovia.util.NotificationUtil;
import com.elvovia.util.PrefUtility;
import com.facebook.CallbackManager;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.Tracker;
import com.soda.mobile.android.R;

/**
 * The manifest's application: the base application plus the analytics (Flurry, started with its
 * key, and the tracker), the shared Facebook callback manager and the activity in front. Push registration and the channel go to
 * the server the settings name; a push message is shown as a notification and then handed on to
 * the push listeners.
 */
public class MainApplication extends com.elvovia.base.MainApplication {

    public static Tracker mTracker;

    private static CallbackManager facebookCallbackManager;

    private BaseActivity currentActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        new FlurryAgent.Builder().build(this, getString(R.string.flurry_api_key));
        mTracker = getDefaultTracker();
    }

    @Override
    protected String getGcmSenderId() {
        return getString(R.string.gcm_sender_id);
    }

    @Override
    protected String getPushRegisterUrl() {
        return PrefUtility.getSecure();
    }

    @Override
    protected String getChannelUrl() {
        return PrefUtility.getSecure() + "/api/channel";
    }

    @Override
    protected boolean handlePush(String msg) {
        NotificationUtil.displayNotification(this, this, msg);
        return false;
    }

    public static CallbackManager getFacebookCallbackManager() {
        if (facebookCallbackManager == null) {
            facebookCallbackManager = CallbackManager.Factory.create();
        }
        return facebookCallbackManager;
    }

    public BaseActivity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(BaseActivity currentActivity) {
        this.currentActivity = currentActivity;
    }
}
