/*
 * Wraps the app's default SharedPreferences in static helpers that store and read strings,
 * numbers, booleans, string lists, JSON objects, enums and Base64-encoded serialized objects, and
 * that also read resource config, device identity and package details. Every accessor goes through
 * getPref, which binds to AQUtility's context on first use, so that context must be set before any
 * call. Three in-memory maps (enums, configCache, scache) sit in front of preference or resource
 * reads. Enum and object writes update both the map and the preference, while configCache is
 * emptied only by reinit. The server_name preference, defaulting to LIVE, picks which server and
 * secure config entries are returned.
 */
package com.elvovia.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.elvovia.base.MainApplication;
import com.androidquery.util.AQUtility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.json.JSONTokener;

public class PrefUtility {

	private static SharedPreferences pref;
	private static ApplicationInfo ai;
	private static PackageInfo pi;

	/**
	 * Created once on the first call and reused afterwards, so later calls return the same
	 * instance.
	 */
	public static SharedPreferences getPref() {
		if (pref == null) {
			pref = PreferenceManager.getDefaultSharedPreferences(AQUtility.getContext());
		}
		return pref;
	}

	/**
	 * Builds a restricted context for another installed package and opens its preference file
	 * named global. Any failure, such as an unknown package id, is swallowed and gives null, so
	 * callers must check for null.
	 */
	public static SharedPreferences getCrossAppPref(String appID) {
		
		try {
			
			Context context = MainApplication.getContext().createPackageContext(appID, Context.CONTEXT_RESTRICTED);
			SharedPreferences crossPref = context.getSharedPreferences("global", Context.MODE_MULTI_PROCESS);
			
			return crossPref;
		} catch (Exception e) {
			return null;
		}
		
	}

	/**
	 * flatten joins the list into one string with :: separators; a null list becomes a null
	 * string.
	 */
	public static void put(String key, List<String> value) {
		SharedPreferences.Editor edit = getPref().edit();
		edit.putString(key, flatten(value));
		// commit writes synchronously, so every put in this class does disk I/O on the caller's
		// thread before returning.
		edit.commit();
	}

	public static void put(String key, String value) {
		SharedPreferences.Editor edit = getPref().edit();
		edit.putString(key, value);
		edit.commit();
	}
	
	/**
	 * The Long is unboxed for putLong, so a null value throws NullPointerException.
	 */
	public static void put(String key, Long value) {
		SharedPreferences.Editor edit = getPref().edit();
		edit.putLong(key, value);
		edit.commit();
	}	
	
	public static void putFloat(String key, Float value) {
		SharedPreferences.Editor edit = getPref().edit();
		edit.putFloat(key, value);
		edit.commit();
	}
	
	public static void put(String key, Boolean value) {
		SharedPreferences.Editor edit = getPref().edit();
		edit.putBoolean(key, value);
		edit.commit();
	}
	
	/**
	 * Stores the JSON text through the String overload; a null object is passed on as a null
	 * string.
	 */
	public static void put(String key, JSONObject object) {
		put(key, object != null ? object.toString() : null);
	}
	
	/**
	 * Parses the first JSON value of the stored text. A value that is not an object, such as an
	 * array, fails the cast, is reported and gives null. A missing or empty entry also gives null.
	 */
	public static JSONObject getJSON(String key){
		String json = get(key, null);
		
		if(json != null){
			try{
				JSONObject obj = (JSONObject) new JSONTokener(json).nextValue();
				return obj;
			}catch(Exception e){
				AQUtility.report(e);
			}
		}
		
		return null;		
		
	}
	

	public static boolean contains(String key) {
		return getPref().contains(key);
	}

	public static float getFloat(String key, float value) {
		return getPref().getFloat(key, value);
	}		
	
	public static boolean getBoolean(String key, boolean value) {
		return getPref().getBoolean(key, value);
	}
	
	/**
	 * If the key holds a non-long value, getLong throws ClassCastException; it is logged and the
	 * default is returned.
	 */
	public static Long getLong(String key, long value) {
		try {
			return getPref().getLong(key, value);
		} catch (Exception e) {
			
			AQUtility.debug(e);
			
			return value;
		}
		
		
	}

	/**
	 * An empty stored string counts as missing: with "" stored and default "x", the result is "x".
	 */
	public static String get(String key, String value) {
		String result = getPref().getString(key, value);
		
		if(result == null || result.length() == 0){
			result = value;
		}
		
		return result;
	}

	/**
	 * When the key is absent, the default raw string is itself split by unflatten, so a default of
	 * "a::b" yields [a, b].
	 */
	public static List<String> getListStr(String key, String value) {
		return unflatten(getPref().getString(key, value));
	}

	/**
	 * Puts :: only between elements, so [a, b, c] becomes "a::b::c" and an empty list becomes "".
	 * Elements that themselves contain :: come back as several elements on read.
	 */
	private static String flatten(List<String> value) {
		StringBuilder sb = new StringBuilder();
		if (value == null) {
			return null;
		}
		for (int i = 0; i < value.size(); i++) {
			sb.append(value.get(i));
			if (i != value.size() - 1) {
				sb.append("::");
			}
		}
		return sb.toString();
	}

	/**
	 * Null or empty input gives null rather than an empty list, so an empty list written by put
	 * reads back as null. String.split drops trailing empty parts, so "a::b::" reads as [a, b].
	 */
	private static List<String> unflatten(String value) {
		if (value == null || value.equals("")) {
			return null;
		}
		String[] values;
		if (value.contains("::")) {
			values = value.split("::");
		} else {
			values = new String[] { value };
		}
		return new ArrayList<String>(Arrays.asList(values));
	}
	
	/**
	 * Holds enum values keyed by their declaring class name, the same key used in the preferences.
	 */
	private static Map<String, Object> enums = new HashMap<String, Object>();
	
	/**
	 * Keyed by the enum's declaring class, so each enum type holds one value. The name goes to the
	 * preferences and the constant itself to the cache.
	 */
	public static <T extends Enum<T>> void putEnum(Enum<T> value) {
		String key = value.getDeclaringClass().getName();
		put(key, value.name());
		enums.put(key, value);
	}
	
	/**
	 * Writes null under the class-name key and drops the cached value, so the next getEnum reads
	 * the preferences again and falls back to its default.
	 */
	public static void clearEnum(Class<?> clazz) {
		String key = clazz.getName();
		put(key, (String)null);
		enums.remove(key);
	}
	
	/**
	 * On a cache miss it reads the preferences and caches the result, default included. Once a
	 * non-null value is cached, later calls return it even when they pass a different default.
	 */
	public static <T extends Enum<T>> T getEnum(Class<T> clazz, T defaultValue) {
		
		String key = clazz.getName();
		
		Enum value = (Enum)enums.get(key);
		
		if (value == null) {
			value = getPrefEnum(clazz, defaultValue);	
			enums.put(key, value);
		}		
		
		return (T)value;		
	}
		
	
	/**
	 * Enum.valueOf throws for a name that matches no constant. The stored entry is then cleared
	 * and reported, and the default is returned.
	 */
	private static <T extends Enum<T>> T getPrefEnum(Class<T> clazz, T defaultValue){
		
		Enum value = null;
		String valueStr = get(clazz.getName(), null);		
		
		if (valueStr != null) {		
			try {
				value = Enum.valueOf(clazz, valueStr);
			} catch (Exception ex) {
				clearEnum(clazz);
				AQUtility.report(ex);
			}
		}
		
        if(value == null){
            value = defaultValue;
        }
        
        return (T)value;
	}	
	
	
	/**
	 * Computed once and kept in testDevice: true on an emulator or when the device id appears in
	 * deviceIds. setTestDevice replaces the stored result.
	 */
	public static boolean isTestDevice() {
		if (testDevice == null) {
			testDevice = isEmulator() || isTestDevice(getDeviceId());
		}
		return testDevice;
	}
	
	/**
	 * True for a test device, or when server_name is exactly DEV; DEVSTAGING and LIVESTAGING do
	 * not count.
	 */
	public static boolean isTestEnv() {
		String serverName = PrefUtility.get("server_name", "LIVE");
		return PrefUtility.isTestDevice() || "DEV".equals(serverName);		
	}		
	
	/**
	 * An unset or empty server_name reads as LIVE through get's default, so it also counts as
	 * live.
	 */
	public static boolean isLive() {
			
		String serverName = PrefUtility.get("server_name", "LIVE");
		return "LIVE".equals(serverName);
		
	}		
	
	public static void setTestDevice(boolean testDevice) {
		PrefUtility.testDevice = testDevice;
	}
	
	/**
	 * Null until isTestDevice first computes it or setTestDevice assigns it.
	 */
	private static Boolean testDevice;
	

	/**
	 * Checks only that the build product name equals sdk.
	 */
	public static boolean isEmulator() {
		
		return "sdk".equals(Build.PRODUCT);
		
	}
	/**
	 * Exact, case-sensitive comparison; a null deviceId matches no entry, because equals on a
	 * non-null element returns false.
	 */
	private static boolean isTestDevice(String deviceId) {
		for (int i = 0; i < deviceIds.length; i++) {
			if (deviceIds[i].equals(deviceId)) {
				return true;
			}
		}

		return false;
	}

	private static String deviceId;
	/**
	 * Ids counted as test devices, compared exactly against the result of getDeviceId.
	 */
	private static String[] deviceIds = { "2df0b697f751bfd3",
			"8e817678ff805795", "b3f56b51bc600bfd", "4730765307da568e",
			"2357fef73c9ce789", "7350a0918a16b0b1", "395132950eb39020",
			"5cd7ffea8380af9d", "3333d8a10cc86308", "ce8ca20795b91824",
			"6a628588d8c54807", "6f1abdbacb590adf", "c386a5a8b5e5330e",
			"7aca7fe73fe67d60", "65e9a3f51d882682", "9cc1a8126476e0d",
			"cc9ca37532d0a439", "dcfa4cfc1dcf4c23", "43d556d30d51b452",
			"6725f1b5801885c9", "bcd538a3438d54fd", "b86631f2985ec524",
			"20b1fd9b915ced1d", "9905d7c7ef6aba93", "dcc78e0301d11082",
			"b6f6e51d65ce7a37", "57cd769d186b80a4" };

	/**
	 * Prefers the ANDROID_ID setting and keeps the result for later calls. Only when that setting
	 * is null does it build a UUID from the hashes of identifier strings.
	 */
	public static String getDeviceId() {
		if (deviceId == null) {
			String value = Settings.Secure.getString(AQUtility.getContext().getContentResolver(),
					Settings.Secure.ANDROID_ID);
			if (value != null) {
				deviceId = value;
			} else {
				Context ctxt = AQUtility.getContext();
				final TelephonyManager tm = (TelephonyManager) ctxt
						.getSystemService(Context.TELEPHONY_SERVICE);
				// String concatenation turns a null from the telephony service into the text null,
				// so hashCode never sees null.
				final String tmDevice = "" + tm.getDeviceId();
				final String tmSerial = "" + tm.getSimSerialNumber();
				final String androidId = ""
						+ android.provider.Settings.Secure.getString(
								ctxt.getContentResolver(),
								android.provider.Settings.Secure.ANDROID_ID);
				// The high 64 bits come from the ANDROID_ID text hash. The low 64 bits put the
				// device id hash in the upper half and OR in the SIM serial hash, and a negative
				// serial hash is sign-extended across the upper half.
				UUID deviceUuid = new UUID(androidId.hashCode(),
						((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
				deviceId = deviceUuid.toString();

			}
		}

		// Prints the id on every call, not only when it is first computed.
		System.err.println("device:" + deviceId);

		return deviceId;
	}

	/**
	 * Any exception from MainApplication.get is reported and turns into null.
	 */
	public static String getConfig(int id) {
		try {
			return MainApplication.get(id);

		} catch (Exception e) {
			
			AQUtility.report(e);
			return null;
		}
	}

	/**
	 * getText returns a CharSequence. A styled resource is not a String, so it fails this cast and
	 * yields null, as does a missing resource.
	 */
	public static String getConfig(String name) {
		try {
			return (String)onGetConfig("string", name);

		} catch (Exception e) {
			return null;
		}

	}
	
	/**
	 * For a missing resource onGetConfig returns null; unboxing it throws, and that is caught and
	 * gives false.
	 */
	public static boolean getBoolConfig(String name) {
		try {
			boolean value = (Boolean)onGetConfig("bool", name);
			return value;

		} catch (Exception e) {
			return false;
		}

	}
	
	/**
	 * The cache is keyed by name only, not by type, so a name first cached as a string and then
	 * requested as bool returns the cached text and the caller's cast fails.
	 */
	private static Object onGetConfig(String type, String name) {

		Object value = configCache.get(name);

		if (value == null) {
			try {
				Resources resources = AQUtility.getContext().getResources();
				// getIdentifier returns 0 for an unknown name, and the getter then throws. That is
				// caught, nothing is cached, and the lookup is retried on the next call.
				int id = resources.getIdentifier(name, type, PrefUtility.getAppId());
				
				if (type.equals("bool")) {
					value = resources.getBoolean(id);
				} else {
					value = resources.getText(id);
				}

				configCache.put(name, value);

			} catch (Exception e) {
				AQUtility.debug("get config exception", name);

				return null;
			}
		}
		
		return value;
	}

	/**
	 * Empties only the config cache; the enum and object caches and the stored device and package
	 * fields are kept.
	 */
	public static void reinit() {
		configCache.clear();
	}
	
	/**
	 * LIVESTAGING, DEV and DEVSTAGING each pick their own string resource. Any other value,
	 * including unset, falls back to live_server.
	 */
	public static String getServer() {
		
		String serverName = PrefUtility.get("server_name", "LIVE");
		
		if ("LIVESTAGING".equals(serverName)) {			
			return getConfig("live_staging_server");
		} else if ("DEV".equals(serverName)) {			
			return getConfig("dev_server");
		}else if ("DEVSTAGING".equals(serverName)) {			
			return getConfig("dev_staging_server");
		}

		return getConfig("live_server");
	}
	
	public static boolean isDev() {
			
		String serverName = PrefUtility.get("server_name", "LIVE");
		return "DEV".equals(serverName);	
		
	}	
	
	/**
	 * Uses the same server_name mapping as getServer to choose the matching secure config entry.
	 */
	public static String getSecure() {
		
		String serverName = PrefUtility.get("server_name", "LIVE");
		
		if ("LIVESTAGING".equals(serverName)) {			
			return getConfig("live_staging_secure");
		} else if ("DEV".equals(serverName)) {			
			return getConfig("dev_secure");
		}else if ("DEVSTAGING".equals(serverName)) {			
			return getConfig("dev_staging_secure");
		}

		return getConfig("live_secure");
	}

	public static ApplicationInfo getApplicationInfo() {
		if (ai == null) {
			ai= AQUtility.getContext().getApplicationInfo();
		}
		
		return ai;
	}	
	
	/**
	 * If the package is not found, the trace is printed and pi stays null, so the lookup runs
	 * again on the next call.
	 */
	public static PackageInfo getPackageInfo() {
		if (pi == null) {
			try {
				pi = AQUtility.getContext().getPackageManager()
						.getPackageInfo(PrefUtility.getAppId(), 0);
			} catch (PackageManager.NameNotFoundException e) {

				e.printStackTrace();
			}
		}

		return pi;
	}
	
	/**
	 * The package name serves as the resource package in onGetConfig and as the package that
	 * getPackageInfo looks up.
	 */
	public static String getAppId() {
		return getApplicationInfo().packageName;	
	}	
	
	public static Drawable getAppIcon() {
		return getApplicationInfo().loadIcon(AQUtility.getContext().getPackageManager());
	}		

	public static String getVersion() {
		return getPackageInfo().versionName;

	}

	public static int getVersionCode() {
		return getPackageInfo().versionCode;
	}

	private static Map<String, Object> configCache = new HashMap<String, Object>();
	
	/**
	 * The cache keeps the caller's reference, so later changes to the object show through
	 * getObject in this process but not in the copy already written.
	 */
	public static void put(String key, Serializable value) {
		scache.put(key, value);
		serialize(key, value);
	}

	/**
	 * The list and its elements must be Serializable for the stored copy to be written. Otherwise
	 * serialize prints the exception and only the memory cache holds the value.
	 */
	public static void putList(String key, List<?> value) {
		scache.put(key, value);
		serialize(key, value);
	}
	
	public static void putMap(String key, Map<?, ?> value) {
		scache.put(key, value);
		serialize(key, value);
	}
	
	/**
	 * The cast only checks that the object is a Map; key and value types go unchecked, so a wrong
	 * K or V surfaces later in the caller.
	 */
	@SuppressWarnings("unchecked")
	public static <K, V> Map<K, V> getMap(String key) {
		Map<K, V> map;
	
		Object obj = getObject(Object.class, key);
		
		try {
			map = (Map<K, V>) obj;
		} catch (Exception e) {
			AQUtility.report(e);
			map = null;
		}
		
		return (Map)map;
	}	
	
	/**
	 * The cast only checks that the object is a List, and clazz only fixes T, so element types are
	 * never verified here.
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> getList(Class<T> clazz, String key) {
		List<T> list;
	
		Object obj = getObject(Object.class, key);
		
		try {
			list = (List<T>) obj;
		} catch (Exception e) {
			AQUtility.report(e);
			list = null;
		}
		
		return list;
	}

	/**
	 * Checks the memory cache first, then decodes from the preferences. The (T) cast is erased at
	 * runtime, so a type mismatch shows up in the caller, not here.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getObject(Class<T> clazz, String key) {

		try{
			Object result = scache.get(key);
			
			if(result == null){
				result = deserialize(key);
				scache.put(key, result);	
			}
			
			return (T) result;	
		}catch(Exception e){
			AQUtility.report(e);
		}
		
		return null;
		
	}
	
	private static Map<String, Object> scache = new HashMap<String, Object>();
	
	
	/* Objects are stored in the preferences as Base64-encoded Java serialization */
	private static void serialize(String key, Object obj) {
		ObjectOutputStream oos = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(new BufferedOutputStream(baos));
			oos.writeObject(obj);
			// flush moves the buffered bytes into baos before they are read; without it the tail
			// could stay in the BufferedOutputStream and the encoded data would be cut short.
			oos.flush();

			// Saved through the String overload under the same key, so a plain put of a string to
			// that key replaces the object.
			put(key, Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT));

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			AQUtility.close(oos);
		}
	}
	
	/**
	 * Any failure, such as a missing class, bad Base64 or a value that was never serialized,
	 * prints the trace and returns null.
	 */
	private static Object deserialize(String key) {

		Object obj = null;
		ObjectInputStream ois = null;

		try {

			String encoded = PrefUtility.get(key, null);

			if (encoded == null) {
				return null;
			}

			byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			ois = new ObjectInputStream(new BufferedInputStream(bais));
			obj = ois.readObject();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			AQUtility.close(ois);
		}

		return obj;
	}	

}
