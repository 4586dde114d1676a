/*
 * Downloads the app's startup configuration, keeps its "data" object in preferences with a fetch
 * timestamp, and caches it in memory for getters that parse tags, regions, groups, URLs and card
 * filters. A fetch is made through ajaxStartup, guarded by busy. The result lands in startupCb,
 * which stores it, runs the version check and hands the raw response to a one-shot listener.
 * checkPromptUpdate needs an Activity, set by check, before it can show the update dialog. The
 * language helpers compare a stored startup language with the app locale and record whether
 * language choices were shown.
 */
package com.elvovia.manager;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.elvovia.base.AGQuery;
import com.elvovia.base.data.Data;
import com.elvovia.data.CreditCard;
import com.elvovia.data.Region;
import com.elvovia.data.StartupGroup;
import com.elvovia.data.Tag;
import com.elvovia.sodacard.MainApplication;
import com.elvovia.sodacard.api.URLRecords;
import com.elvovia.util.AppUtility;
import com.elvovia.util.PrefUtility;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class StartupManager{

	private static StartupManager singleton;
	private static String STARTUP_PREF_TIME_KEY = "elvovia.sodacard.startup.time";
	public static String STARTUP_PREF_LANGUAGE_KEY = "elvovia.sodacard.startup.language";
	public static String STARTUP_PREF_SHOW_PRE_LANGUAGE = "show.pre.language";
  
	private static String STARTUP_PREF_KEY = "elvovia.sodacard.startup";
	private Activity act;
	private AQuery aq;
	private StartupListener listener;
	private boolean busy;
	private Context context;	
	private JSONObject jo;
	
	public interface StartupListener{
		public void startupCallback(JSONObject json);
	}
	
	public static StartupManager getDefault(){
		if(singleton  == null)
			singleton = new StartupManager();
		return singleton;
	}
	
	private StartupManager(){
		context = MainApplication.getContext();
		aq = new AQuery(context);
	}

	public void refresh(){
	}

	public boolean isCheckRequired(){
		// With no saved time the default 0 makes the difference larger than 12 hours, so a first
		// run always requires a check.
		long time = PrefUtility.getLong(STARTUP_PREF_TIME_KEY, 0);
		// recheck after 12 hours
		if(System.currentTimeMillis() - time > 43200000L)
			return true;
		else
			return false;
	}
	
	private boolean checkRequired = false;
	public boolean isCheckRequired2(){
		return checkRequired;
	}
	
	public boolean isInitRequired(){
		JSONObject json = getData();
		if(json == null)
			return true;
		else 
			return false;
	}
	
	public JSONObject getData(){
		// Loaded from preferences once and then served from memory; startupCb replaces it after
		// each successful fetch.
		if(jo == null)
			jo =  PrefUtility.getJSON(STARTUP_PREF_KEY);
		return jo;
	}
	
	public void check(Context context, StartupListener callback){
		// The context must be an Activity, since it is cast for use by the update dialog; this
		// overload always fetches.
		act = (Activity)context;
		this.context = context;
		listener = callback;
		ajaxStartup(-1L);
	}

	public void check(Activity act){
		this.act = act;
		
		// Within 12 hours of the last fetch, the cached data is checked for an update instead of
		// going to the server.
		if(isCheckRequired()){
			ajaxStartup(-1L);
		}
		else{
			JSONObject data = this.getData();
			checkPromptUpdate(data);
		}

	}
	private void ajaxStartup(long expires){
		if(busy)
			return;
		String url = PrefUtility.getSecure() + URLRecords.START_UP_URL;
		url = URLRecords.addUrlLocale(url);
		busy = true;
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		// The callback keeps a persistent file cache of the response, with the given expiry.
		cb.url(url).type(JSONObject.class).fileCache(true).expire(expires).handler(this, "startupCb").policy(AQuery.CACHE_PERSISTENT);
		aq.ajax(cb);
		
	}

	public void startupCb(String url, JSONObject json, AjaxStatus status) {
		busy = false;
		AQUtility.debug("startup cb", json);
		if(json  != null){
			// Only the "data" object is stored, together with the current time, which resets the
			// 12-hour window of isCheckRequired.
			JSONObject data = json.optJSONObject("data");
			PrefUtility.put(STARTUP_PREF_KEY, data);
			PrefUtility.put(STARTUP_PREF_TIME_KEY, System.currentTimeMillis());
			AQUtility.debug("Startup laguage is", Resources.getSystem().getConfiguration().locale.getLanguage());
			
			jo = data;
			checkPromptUpdate(data);
		}

		if(listener != null){
			// The listener is cleared before it is called, so each registration fires once and the
			// callback may register again. It receives the whole response, which is null on
			// failure.
			StartupListener temp = listener;
			listener = null;
			context = MainApplication.getContext();
			temp.startupCallback(json);
		}

	}
	
	private String updateLink;
	private void checkPromptUpdate(JSONObject json){
		
		if(act  == null)
			return;
		
		try{

			AQUtility.debug("check debug", json);
			// For versionName "2.5.1" the parts are 2, 5 and 1, and the second-to-last part, 5,
			// becomes currentVer. A server "minor" of 6 then prompts an update, while 5 or lower
			// clears act so later checks skip the prompt until check supplies an Activity again.
			// Any exception, such as a missing "android" object, is only logged.
			String ver = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			// Assume Major.Minor.x
			String[] parts = ver.split("\\.");
			int currentVer = Integer.parseInt(parts[parts.length - 2]);

			JSONObject androidData = json.optJSONObject("android");
			AQUtility.debug("android debug", androidData);
			int nextMinor = androidData.optInt("minor");
			for(String s:parts)
				AQUtility.debug("version debug", s);
			AQUtility.debug("version debug", currentVer + "->" + nextMinor);
			if(nextMinor > currentVer ){
				updateLink = androidData.optString("link");
				checkRequired = true;
				showUpdate();

			}else
				act = null;
		}catch(Exception e){
			AQUtility.debug(e);
		}
	}
	
	public  void showUpdate(){
		 
		AGQuery aqq = new AGQuery(act);
		aqq.dialogOk("Update Required", this, "updateGo");
				
	}
	
	/**
	 * After opening the link the dialog is shown again, so the prompt returns each time OK is
	 * pressed.
	 */
	public void updateGo(DialogInterface dialog, int which){
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateLink));
		act.startActivity(browserIntent);
		showUpdate();		
	}
	
	public String getTermsUrl(){
		
		JSONObject json = getData();
		if(json == null)
			return null;
		
		return json.optString("termsUrl");
		
	}
	
	public String getStampUrl(){
		
		JSONObject json = getData();
		if(json == null)
			return null;
		
		return json.optString("stampUrl");
		
	}
	
	public List<Tag> getTagList(){
		
		JSONObject json = getData();
		if(json == null)
			return new ArrayList<Tag>();
		
		JSONArray ja = json.optJSONArray("tags");
		if(ja == null)
			return new ArrayList<Tag>();
		
		return Data.transform(Tag.class, ja);
		
	}
	
	public List<Region> getRegionList(){
		
		JSONObject json = getData();
		if(json == null)
			return new ArrayList<Region>();
		
		JSONArray ja = json.optJSONArray("regions");
		if(ja == null)
			return new ArrayList<Region>();
		
		return Data.transform(Region.class, ja);
		
	}
	
	public List<Region> getGeoList(){
		
		JSONObject json = getData();
		if(json == null)
			return new ArrayList<Region>();
		
		JSONArray ja = json.optJSONArray("geo");
		if(ja == null)
			return new ArrayList<Region>();
		
		return Data.transform(Region.class, ja);
		
	}
	
	public StartupGroup getGroup(){
		
		JSONObject json = getData();
		if(json == null)
			return null;
		
		JSONObject jo = json.optJSONObject("group");
		if(jo == null)
			return null;
		
		return Data.transform(StartupGroup.class, jo);
	}
	
	public List<Region> getAllRegion(){
		JSONObject json = getData();
		if(json == null)
			return new ArrayList<Region>();
		
		JSONArray ja = json.optJSONArray("geo");
		if(ja == null)
			return new ArrayList<Region>();
		
		List<Region> regions = Data.transform(Region.class, ja);
		List<Region> list = new ArrayList<Region>();
		
		// Flattens "geo" into parents followed by their subregions; for A with subs a1, a2 and B
		// with none, the result is A, a1, a2, and B is left out.
		for (Region r : regions) {
			List<Region> subs = r.getSubs();
			if((subs !=null) && (subs.size() >0)) {
				list.add(r);
			    list.addAll(subs);
			}
		}
		return list;
	}
	
	public List<CreditCard> getBankFilter(){
		JSONObject json = getData();
		if(json == null)
			return new ArrayList<CreditCard>();
		JSONObject jo = json.optJSONObject("filters");
		if(jo == null)
			return new ArrayList<CreditCard>();		
		JSONArray ja = jo.optJSONArray("creditcard");
		if(ja == null)
			return new ArrayList<CreditCard>();
		return Data.transform(CreditCard.class, ja);		
	}
	
	public Map<String, Tag> getTags(){
		Map<String, Tag> map = new LinkedHashMap<String, Tag>();
		JSONObject json = getData();
		if(json == null)
			return map;
		
		JSONArray ja = json.optJSONArray("tags");
		if(ja == null)
			return map;
		
		// Keys are lower-cased tag names in server order; tags whose names differ only in case
		// keep the later one.
		List<Tag> tags = getTagList();
		for(Tag t:tags){
			map.put(t.getTag().toLowerCase(), t);
		}
		return map;
	}
	
	public static String getStartupLocale() {
		return PreferenceManager.getDefaultSharedPreferences(MainApplication.getContext()).getString(STARTUP_PREF_LANGUAGE_KEY, "en");
		
		
	}
	
	public boolean isStartupLangaugeNotSameWithDeviceConfig() {
		boolean result = false;
		Locale locale =  AppUtility.getAppLocale(MainApplication.getApp());
		AQUtility.debug("Welcome check","app locale: " + locale.getLanguage());
		AQUtility.debug("Welcome check","startup locale: " + StartupManager.getStartupLocale());
		
		// The check is a substring test on the language code: app "zh" with startup "en" gives
		// true, and startup defaults to "en" when never saved.
		if(!locale.getLanguage().contains(StartupManager.getStartupLocale())) {
			AQUtility.debug("Welcome check", AppUtility.getDefaultLocale());
			result = true;
		}
		return result;
		
	}
	
	public boolean hasShowLanguageChoices() {
		// False until setShowLanguageChoices stores a value.
		return PrefUtility.getBoolean(STARTUP_PREF_SHOW_PRE_LANGUAGE, false);
	}
	
	public void setShowLanguageChoices(boolean showOnce) {
		PrefUtility.put(STARTUP_PREF_SHOW_PRE_LANGUAGE, showOnce);
	}
	
}
