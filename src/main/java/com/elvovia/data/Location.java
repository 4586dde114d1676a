/*
 * A store's place: name, address lines, street, city, mall, hint, phone, short description and
 * latitude/longitude, all filled from JSON through Data. It has no nested objects and no setters,
 * so callers only read it.
 */
package com.elvovia.data;

import com.elvovia.base.data.Data;

/**
 * Address and position of a store, filled from JSON through Data.
 */
public class Location extends Data {
	private static final long serialVersionUID = 1L;
	private String name, line, street, city, mall, hint, phone, shortDescription;
	private double latitude, longitude;

	public Location(){}
	public String getName() {
		return name;
	}
	public String getLine() {
		return line;
	}
	public String getStreet() {
		return street;
	}
	public String getCity() {
		return city;
	}
	public String getMall() {
		return mall;
	}
	public String getHint() {
		return hint;
	}
	public String getPhone() {
		return phone;
	}
	public String getShortDescription() {
		return shortDescription;
	}
	public double getLatitude() {
		return latitude;
	}
	public double getLongitude() {
		return longitude;
	}
}
