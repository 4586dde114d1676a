/*
 * Reads the device's phone number and an identifier string from the telephony service of
 * MainApplication's context.
 */
package com.elvovia.util;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.elvovia.base.MainApplication;
import com.androidquery.util.AQUtility;

public class PhoneUtility {

	public static String getPhone() {
		String phone = null;
		try {
			Context context = MainApplication.getContext();
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

			AQUtility.debug("tm", tm);
			
			if (tm != null) {
				AQUtility.debug(tm.getDeviceId()+":"+tm.getLine1Number()+":"+tm.getSubscriberId()+":"+tm.getVoiceMailNumber());
				
				phone = tm.getLine1Number();

	            // An empty number becomes null, so callers only need to test for null.
	            if(phone != null && phone.length() == 0)
	                phone = null;

			}
			
		} catch (Exception ex) {
			// Any exception, such as a SecurityException when the phone-state permission is
			// missing, also yields null.
			phone = null;
		}

		return phone;
	}
	
	public static String getDeviceId() {
		Context context = MainApplication.getContext();
		// Prefixed "android:"; falls back to ANDROID_ID when there is no telephony device id.
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String id = tm == null ? null : tm.getDeviceId();
		if (id == null)
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// String concatenation turns a null id into the text null, so the result is never null,
		// for example "android:null".
		String deviceUUID = "android" + ":" + id;
		return deviceUUID;
	}
	
}
