package com.elvovia.data;

import com.elvovia.base.data.Data;

import org.json.JSONObject;

/**
 * Summary of a gift with its share link, filled from JSON through Data.
 */
public class GiftSummary extends Data {
	private static final long serialVersionUID = 1L;
	private String link;

	public GiftSummary(){}
	public GiftSummary(JSONObject o){
		transform(this,o);
	}
	public String getLink() {
		return link;
	}
}
