// Stand-in for BugSense's BugSenseHandler: logs reported exceptions.
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public class BugSenseHandler {

    private static String apiKey;

    public static void initAndStartSession(Context context, String key) {
        apiKey = key;
    }

    public static void sendException(Exception e) {
        // Only logs here; BugSense's handler sends the exception to its crash reporting service.
        Log.e("BugSenseHandler", "exception reported" + (apiKey == null ? " outside a session" : ""), e);
    }

    public static void closeSession(Context context) {
        apiKey = null;
    }
}
