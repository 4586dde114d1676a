/*
 * A member's activity record with type, code, points, time and optional nested brand, reward and
 * location. The JSON constructor fills the fields through Data.transform(this, o), and the
 * override below tells Data which class to build for each nested object.
 */
package com.elvovia.data;

import com.elvovia.base.data.Data;

import java.util.Date;

import org.json.JSONObject;

/**
 * A member activity (check-in, redemption ...) with its points, filled from JSON through Data.
 */
public class Activity extends Data {
	private static final long serialVersionUID = 1L;
	private String type, code;
	private long points;
	private Date create;
	private Brand brand;
	private Reward reward;
	private Location location;

	public Activity(){}
	public Activity(JSONObject o){
		// Fills this instance's fields from o.
		transform(this,o);
	}
	@Override
	protected Object transform(String k, JSONObject o) {
		if("brand".equals(k)){
			return transform(Brand.class,o);
		}
		if("reward".equals(k)){
			return transform(Reward.class,o);
		}
		if("location".equals(k)){
			return transform(Location.class,o);
		}
		// A nested object under any other key maps to null.
		return null;
	}
	public String getType() {
		return type;
	}
	public String getCode() {
		return code;
	}
	public long getPoints() {
		return points;
	}
	public Date getCreate() {
		return create;
	}
	public Brand getBrand() {
		return brand;
	}
	public Reward getReward() {
		return reward;
	}
	public Location getLocation() {
		return location;
	}
}
