package com.elvovia.sodacard;

import com.facebook.CallbackManager;
import com.google.android.gms.analytics.Tracker;

/**
 * The manifest's application: the base application plus the analytics tracker, the shared
 * Facebook callback manager and the activity in front.
 */
public class MainApplication extends com.elvovia.base.MainApplication {

    public static Tracker mTracker;

    private static CallbackManager facebookCallbackManager;

    private BaseActivity currentActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        mTracker = getDefaultTracker();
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
