package com.elvovia.base.data;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * A url and action pair parsed from JSON.
 */
public class Link implements Serializable{
	private static final long serialVersionUID = 1L;
	private String url;
	private String action;
	public Link() {
		super();
	}
	/**
	 * create the link from the data in jo
	 */
	public Link(JSONObject jo){
		// Missing keys give "" rather than null.
		this.url = jo.optString("url");
		this.action = jo.optString("action");
	}
	
	/**
	 * get the url
	 */
	public String getUrl() {
		return url;
	}
	/**
	 * set the url
	 */
	public void setUrl(String url) {
		this.url = url;
	}
	/**
	 * get the action
	 */
	public String getAction() {
		return action;
	}
	/**
	 * set the action
	 */
	public void setAction(String action) {
		this.action = action;
	}
	/**
	 * parse the JSONOBject into link map
	 */
	public static Map<String, Link> parseLinks(JSONObject jo){
		Map<String, Link> map = new HashMap<String, Link>();
		if(jo == null){
			// A null input gives an immutable empty map. Otherwise the result is a mutable
			// HashMap.
			return Collections.emptyMap();
		}
		Iterator<String> it = jo.keys();
		while(it.hasNext()){
			String key = it.next();
			JSONObject link = jo.optJSONObject(key);
			Link i = new Link(link);
			map.put(key, i);
		}
		return map;
	}
}
