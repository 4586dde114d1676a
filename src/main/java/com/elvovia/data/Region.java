package com.elvovia.data;

import com.elvovia.base.data.Data;

import java.util.List;

import org.json.JSONArray;

/**
 * A region (admin1 code and name) with its sub-regions, filled from JSON through Data.
 */
public class Region extends Data {
	private static final long serialVersionUID = 1L;
	private String name, admin1;
	private double latitude, longitude;
	private List<Region> subs;

	public Region(){}
	/**
	 * Copies the fields; the copy shares the sub-region list.
	 */
	public Region(Region r){
		name = r.name;
		admin1 = r.admin1;
		latitude = r.latitude;
		longitude = r.longitude;
		subs = r.subs;
	}
	@Override
	protected Object transform(String k, JSONArray o) {
		if("subs".equals(k)){
			return transform(Region.class,o);
		}
		return null;
	}
	/**
	 * The name, as shown by list adapters.
	 */
	@Override
	public String toString() {
		return name;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getAdmin1() {
		return admin1;
	}
	public double getLatitude() {
		return latitude;
	}
	public double getLongitude() {
		return longitude;
	}
	public List<Region> getSubs() {
		return subs;
	}
}
