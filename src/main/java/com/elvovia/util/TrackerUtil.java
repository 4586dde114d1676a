/*
 * Reports each event to two analytics services: Google Analytics through the application's shared
 * tracker, and Flurry with the action as the parameter key and the label as its value.
 */
package com.elvovia.util;

import com.elvovia.sodacard.MainApplication;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;

import java.util.HashMap;
import java.util.Map;

public class TrackerUtil {

    public static void trackEvent(String category, String action, String label) {

        MainApplication.mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(action)
                        .setLabel(label)
                        .build()
        );

        Map<String, String> articleParams = new HashMap<String, String>();
        articleParams.put(action, label);
        // The false flag logs a plain, untimed Flurry event.
        FlurryAgent.logEvent(category, articleParams, false);
    }

}
