/*
 * A check-in station of a brand's store, identified by deviceId, with its type, SSID, beacon
 * major/minor and nested brand and location. Check-in history lives in preferences rather than in
 * the object. checkIn writes a per-device timestamp plus one global set: time, points, type and
 * the station itself. canCheckin uses only the per-device time, while the getLastCheckin* methods
 * read the global set, so they return the same values whichever Station they are called on.
 */
package com.elvovia.data;

import com.elvovia.base.data.Data;
import com.elvovia.util.PrefUtility;

import org.json.JSONObject;

/**
 * A check-in device (beacon or Wi-Fi) of a store. The last check-in is kept in preferences.
 */
public class Station extends Data {
	private static final long serialVersionUID = 1L;
	/**
	 * The prefix of every preference key; the per-device time is stored under this prefix plus "."
	 * plus deviceId.
	 */
	private static final String LAST_CHECKIN = "elvovia.sodacard.checkin.last";
	/**
	 * 5 × 60 × 1000 = 300000 ms.
	 */
	private static final long CHECKIN_INTERVAL = 5 * 60 * 1000;
	private String deviceId, type, ssid;
	private long brandId, storeId, major, minor;
	private Brand brand;
	private Location location;

	public Station(){}
	@Override
	protected Object transform(String k, JSONObject o) {
		if("brand".equals(k)){
			return transform(Brand.class,o);
		}
		if("location".equals(k)){
			return transform(Location.class,o);
		}
		return null;
	}
	/**
	 * Records a check-in at this station now, with the member's points after it.
	 */
	public void checkIn(long points, String type){
		long now = System.currentTimeMillis();
		// The per-device time throttles check-ins at this station; the global entries below record
		// only the latest check-in anywhere.
		PrefUtility.put(LAST_CHECKIN + "." + deviceId, now);
		PrefUtility.put(LAST_CHECKIN, now);
		PrefUtility.put(LAST_CHECKIN + ".points", points);
		PrefUtility.put(LAST_CHECKIN + ".type", type);
		// Stores the station itself so getLastCheckinStation can read it back.
		PrefUtility.put(LAST_CHECKIN + ".station", this);
	}
	public boolean canCheckin(){
		return canCheckinWithDuration(CHECKIN_INTERVAL);
	}
	/**
	 * True when there was no check-in at this station within the last duration ms.
	 */
	public boolean canCheckinWithDuration(long duration){
		// A missing entry reads as 0, so the first check-in at a device is always allowed. The
		// comparison is strict: with the last check-in at t and a duration of 300000, t + 300000
		// gives false and t + 300001 gives true.
		return System.currentTimeMillis() - PrefUtility.getLong(LAST_CHECKIN + "." + deviceId, 0) > duration;
	}
	public long getLastCheckin(){
		return PrefUtility.getLong(LAST_CHECKIN, 0);
	}
	public long getLastCheckinPoints(){
		return PrefUtility.getLong(LAST_CHECKIN + ".points", 0);
	}
	public String getLastCheckinType(){
		// Null when no check-in has been recorded.
		return PrefUtility.get(LAST_CHECKIN + ".type", null);
	}
	public Station getLastCheckinStation(){
		return PrefUtility.getObject(Station.class, LAST_CHECKIN + ".station");
	}
	public String getDeviceId() {
		return deviceId;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getSsid() {
		return ssid;
	}
	public long getBrandId() {
		return brandId;
	}
	public long getStoreId() {
		return storeId;
	}
	public long getMajor() {
		return major;
	}
	public long getMinor() {
		return minor;
	}
	public Brand getBrand() {
		return brand;
	}
	public Location getLocation() {
		return location;
	}
}
