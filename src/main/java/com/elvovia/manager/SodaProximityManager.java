/*
 * Keeps a process-wide registry of reward stations downloaded from the server and matches them
 * against nearby Bluetooth LE beacons and Wi-Fi networks. Stations arrive asynchronously through
 * stationCb and are indexed twice by toMap, once for beacons and once for Wi-Fi, keyed by beacon
 * major/minor and by lower-cased SSID. Scanning is started and stopped on the wrapped proximity
 * managers. getNearbyStations then merges what those managers currently see with the station maps.
 * The latest non-empty match is remembered for brand lookups.
 */
package com.elvovia.manager;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.support.v4.app.Fragment;

import com.elvovia.base.data.Data;
import com.elvovia.data.Station;
import com.elvovia.proximity.BluetoothObject;
import com.elvovia.proximity.ProximityListener;
import com.elvovia.proximity.ProximityManager;
import com.elvovia.proximity.WifiProximityManager;
import com.elvovia.sodacard.api.URLRecords;
import com.elvovia.util.PrefUtility;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class SodaProximityManager  implements ProximityListener{
	
	private ProximityManager pm;
	private WifiProximityManager wpm;
	private boolean scanning;
	private AQuery aq;
	private static SodaProximityManager singleton;
	private Map<String, Station> stationMap;
	private List<Station> lastNearbyStations; 
	private List<Station> allStations;
	private boolean busy;
	private Context context;
	private Map<String, Station> wifiStationMap;
	
	/**
	 * The first caller's context is kept for the life of the singleton; later contexts are
	 * ignored.
	 */
	public static SodaProximityManager getDefault(Context context){
		if(singleton  ==  null)
			singleton = new SodaProximityManager(context);
		return singleton;
		
	}
	
	private SodaProximityManager(Context context){
		this.context = context;
		aq = new AQuery(context);
		// The Bluetooth manager is created only on API 18 and above, so pm stays null on older
		// devices and every Bluetooth step below is skipped.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			pm = ProximityManager.getDefault(context);
			pm.setListener(this);
		}
		wpm = WifiProximityManager.getDefault(context);
		
	}
	
	/**
	 * Returns false without asking when Bluetooth LE is unavailable or already enabled.
	 */
	public boolean askBluetoothPermission(Fragment act){
		if(pm  ==  null)
			return false;
		if(pm.isBTEnabled())
			return false;
		return pm.askBluetoothPermission(act);
	}
	
	public void getLastCheckinLocation(){
		
	}
	
	
	public void initStations(){
		// cache for 12 hours
		ajaxStations(43200000L);  
	}
	
	/**
	 * Passes -1 instead of the 12-hour cache window used by initStations.
	 */
	public void refreshStations(){
		ajaxStations(-1L);
	}
	
	public void startScan(){
		startScan(0);
	}
	/**
	 * A stopTime of 0 or less scans until stopScan is called; a positive value is a delay in
	 * milliseconds after which stopScan runs on its own.
	 */
	public void startScan(final long stopTime){
		try{
			if(wpm != null){
				wpm.startWifiScan();
				// Both starts share one try block, so an exception from the Wi-Fi start also skips
				// the Bluetooth start.
				scanning = true;
			}
			if(pm !=null){
				pm.startBluetoothLEScan();
				scanning = true;
			}
		}catch(Exception e){
			AQUtility.debug(e);
		}
		if(stopTime > 0){
			AQUtility.debug("stop scanning in " + stopTime);
			AQUtility.postDelayed(new Runnable() {					
				@Override
				public void run() {
					AQUtility.debug("stopping");
					stopScan();
				}
			}, stopTime);
		}
		
	}
	
	public boolean isScanning(){
		return scanning;
	}
	
	public void stopScan(){
		try{
			if(wpm != null){
				wpm.stop();
			}
			if(pm !=null){
				pm.stop();
			}
		}catch(Exception e){
			AQUtility.debug(e);
		}
		scanning = false;
	}
	
	private void ajaxStations(long expire){
		// Stops overlapping requests; busy is cleared only by stationCb.
		if(busy)
			return;
		String url = PrefUtility.getServer()+ "/api/v1/reward/station.json?type=beacon&longitude=0&latitude=0";
		url = URLRecords.addUrlLocale(url);
		AQUtility.debug("station url is",url);
		busy = true;
		aq.ajax(url, JSONObject.class,expire, this, "stationCb");
	}
	
	public void stationCb(String url, JSONObject jo, AjaxStatus status){
		busy = false;
		AQUtility.debug("station cb", jo);
		if(jo != null){
			JSONArray ja =  jo.optJSONArray("data");
			// The array is transformed twice, giving each map its own list that toMap tags with
			// that map's type.
			List<Station> stations = Data.transform(Station.class,ja);
			List<Station> stations2 = Data.transform(Station.class,ja);
			allStations = stations;
			stationMap = toMap(stations, "beacon");
			wifiStationMap = toMap(stations2,"wifi");
		}
	}
	
	/**
	 * A station with major 3 and minor 7 is stored under makeKey(3, 7); an SSID "Shop-WiFi" is
	 * stored under "shop-wifi". Stations with a zero major or minor get no beacon key, and a later
	 * station with the same key replaces an earlier one.
	 */
	private Map<String, Station> toMap(List<Station> list, String type){
		Map<String, Station> map = new HashMap<String,Station>();
		for(Station t:list){
			t.setType(type);
			long mj = t.getMajor();
			long mn = t.getMinor();
			if (mj != 0L && mn != 0L)
				map.put(BluetoothObject.makeKey((int)t.getMajor(), (int)t.getMinor()), t);
			String ssid = (t.getSsid() != null) ? t.getSsid().toLowerCase() : "";
			if (!ssid.isEmpty()) 
				map.put(ssid, t);
		}
		return map;
	}
	
	public List<Station> getNearbyStations(){
		// Before the first download this triggers a fetch and returns an empty list rather than
		// null.
		if(stationMap == null){
			initStations();
			return new ArrayList<Station>();
		}
				
		return getNearbyStations(stationMap);
		
	}
	
	public List<Station> getAllStations(){
		if(allStations == null){
			initStations();
			return new ArrayList<Station>();
		}
				
		return allStations;
		
	}
	
	public List<Station> getNearbyStations(Map<String, Station> lookup){
		// The linked set drops a station seen by both radios and keeps beacon matches, in
		// proximity order, ahead of Wi-Fi matches.
		Set<Station> retVal = new LinkedHashSet<Station>();
		// get bluetooth stations
		if(pm != null){
			List<BluetoothObject> devices = pm.getDevicesByProximity();
			for(BluetoothObject bo:devices){
				Station sn = lookup.get(bo.getUniqueKey());
				if(sn != null)
					retVal.add(sn);
			}
		}
		
		//get wifi stations		
		if(wpm != null){
			List<ScanResult> values = wpm.getScanResults();
			if(values != null)
			for (ScanResult result : values) {
				String ssid= result.SSID;
				Station sw = wifiStationMap.get(ssid.toLowerCase());
				if (sw != null)
					retVal.add(sw);
			}
		}			
		
		List ls = new ArrayList<Station>(retVal);
		// An empty scan leaves the previous result in place, so getLastNearbyStations still
		// answers after the stations drop out of range.
		if (ls.size() > 0) 
			lastNearbyStations = ls;
		return ls;
	}
	
	/*
	 * Methods for Saving last beacon/wifi station
	 */
	public List<Station> getLastNearbyStations(){
		return lastNearbyStations;
	}
	
	/*
	 * return Last Station of brandId among lastNearbyStations
	 */
	public Station getLastNearbyStation(long brandId){
		// Returns the first matching station in the order kept by getNearbyStations, or null when
		// no scan has matched anything yet.
		List<Station> list = getLastNearbyStations();
		if ((list == null) || (list.size() ==0)) return null;
		for (Station s:list) {
			if (brandId == s.getBrandId()) 
				return s;
		}
		return null;
	}
	
	
	@Override
	public void deviceScanned(ProximityManager pm, BluetoothObject obj) {
		AQUtility.debug("deviceScanned");
		int major = obj.getMajor();
        int minor = obj.getMinor();

        AQUtility.debug(obj.getProxmityUuid() + ":" + major + ":" + minor);
		
	}

	@Override
	public void deviceEntered(ProximityManager pm, BluetoothObject obj) {
		AQUtility.debug("deviceEntered",obj);
		
	}

	

}
