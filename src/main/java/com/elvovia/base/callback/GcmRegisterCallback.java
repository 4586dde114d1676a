package com.elvovia.base.callback;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.elvovia.util.PrefUtility;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Register with google supplied ID asyncronously.
 * 
 *
 */
public class GcmRegisterCallback {

	private GoogleCloudMessaging gcm;
	private Context context;
	private WeakCallback callback;
	private String senderId;
	private String regid;
	private boolean refresh;
	
	/**
     * Lifespan (one hour) of a registration until it is considered expired. 
     */
	public static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600;
	
	public static final String PROPERTY_REG_ID = "registration_id";
	public static final String EXTRA_MESSAGE = "message";
	
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private static final String PROPERTY_ON_SERVER_EXPIRATION_TIME = "onServerExpirationTimeMs";

	public GcmRegisterCallback(Context context, String senderId, Object handler, String callback) {

		this.context = context;
		this.senderId = senderId;

		this.callback = new WeakCallback(handler, callback, String.class);

	}
	
	public GcmRegisterCallback refresh(boolean refresh){
		this.refresh = refresh;
		return this;
	}

	public void async() {

		String oldRegId = getRegistrationId(context);
		
		AQUtility.debug("old regId", oldRegId);

		// A stored ID is reused unless refresh was requested; that callback runs on the calling
		// thread, while a new registration calls back from the background thread.
		if(oldRegId != null && !refresh){
			this.callback.callback(senderId, oldRegId, new AjaxStatus());
		}else{
			registerBackground();
		}

	}

	/**
	 * Registers the application with GCM servers asynchronously.
	 * <p>
	 * Stores the registration ID, the app versionCode and the expiry time
	 * via PrefUtility.
	 */
	private void registerBackground() {
		new AsyncTask<Void, String, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					if(gcm == null) return "";
					regid = gcm.register(senderId);
					AQUtility.debug("google return token", regid);
					msg = "Device registered, registration id=" + regid;
					// Saved before the callback so a later async() finds the new ID.
					setRegistrationId(context, regid);
					callback.callback(senderId, regid, new AjaxStatus());
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
					AQUtility.debug("google return error", ex.getMessage());
					// On IOException the handler gets a null ID with status 500 and the exception
					// message.
					callback.callback(senderId, null, new AjaxStatus(500, ex.getMessage()));
				}
				return msg;
			}

		}.execute(null, null, null);
	}

	private void setRegistrationId(Context context, String regId) {
		
		PrefUtility.put(PROPERTY_REG_ID, regId);
		PrefUtility.put(PROPERTY_APP_VERSION, getAppVersion(context));
		// Expiry is now plus one hour, e.g. saved at time t it expires at t + 3,600,000.
		PrefUtility.put(PROPERTY_ON_SERVER_EXPIRATION_TIME, System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS);

	}
	
	public static void clear() {

		String nullString = null;
		// Only the ID is cleared; version and expiry stay, but getRegistrationId returns null as
		// soon as the ID is null.
		PrefUtility.put(PROPERTY_REG_ID, nullString);
	}
	
	/**
	 * Gets the current registration ID for application on GCM service.
	 * 
	 * @return registration ID, or null if there is no valid
	 *         registration ID.
	 */
	private String getRegistrationId(Context context) {
		
		try {
			
			String registrationId = PrefUtility.get(PROPERTY_REG_ID, null);
			
			if (registrationId == null) {
				return null;
			}
			
			// The stored ID is invalid if the app was updated or it expired.
			Long savedVal = PrefUtility.getLong(PROPERTY_APP_VERSION, 0L);
			
			long registeredVersion = savedVal;
			long currentVersion = getAppVersion(context);
			
			// A different app version or a passed expiry forces a new registration.
			if(registeredVersion != currentVersion || isRegistrationExpired()){
				
				AQUtility.debug("push", "App version changed or registration expired.");
				return null;
			
			}
			
			return registrationId;
		
		} catch (Exception e) {
			
			AQUtility.debug(e);
			return null;
		}
		
	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static Long getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			// Widened to long to compare with the stored version.
			return (long)packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	private boolean isRegistrationExpired() {

		// checks if the information is not stale
		long expirationTime = PrefUtility.getLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, -1L);

		return System.currentTimeMillis() > expirationTime;
	}
}
