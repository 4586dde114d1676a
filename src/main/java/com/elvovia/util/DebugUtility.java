/*
 * Logs intents, bundles and callers through AQUtility.debug. The Intent form hands its extras to
 * the Bundle form, and a null at either level logs "null".
 */
package com.elvovia.util;

import android.content.Intent;
import android.os.Bundle;

import com.androidquery.util.AQUtility;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class DebugUtility {
	public static void debug(String tag, Intent intent) {
		if (intent == null) {
			AQUtility.debug(tag, "null");
		} else {
			Bundle bundle = intent.getExtras();
			debug(tag, bundle);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void debug(String tag, Bundle bundle) {
		if (bundle == null) {
			AQUtility.debug(tag, "null");
		} else {
			// Copying into a LinkedHashMap keeps the bundle's key order in the log.
			Map map = new LinkedHashMap();
			Set<String> keys = bundle.keySet();
			for (String key : keys) {
				map.put(key, bundle.get(key));
			}
			AQUtility.debug(tag, map);
		}
	}
	
	public static void debugCaller(String tag) {
	    final StackTraceElement[] ste = Thread.currentThread().getStackTrace();
	    // The frame is chosen by a fixed depth, so calling this through another helper changes
	    // which method is reported.
	    final StackTraceElement e = ste[3];
	    final String s = e.getMethodName();
	    final String str = e.getFileName() + ":" + s;
	    AQUtility.debug(tag, str);
	}
}
