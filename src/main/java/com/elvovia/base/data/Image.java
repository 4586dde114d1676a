/*
 * Holds an image's url, source and pixel size, and builds instances from JSON and sized variants
 * of the url. getIcon and getHero compute a resized url once through patchUrl and cache it in
 * transient fields, so the first maxSize passed wins until clearIcon or clearHero is called.
 * patchUrl rewrites only two host patterns and returns any other url unchanged.
 */
package com.elvovia.base.data;

import android.net.Uri;

import com.androidquery.util.AQUtility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Image implements Serializable{
	
	private static final long serialVersionUID = 1L;

	private String url;
	private String source;
	private int width;
	private int height;
	
	private transient String hero;
	private transient String icon;
	
	public Image() {
		super();
	}
	
	
	/**
	 * A missing url or source becomes an empty string and a missing size becomes 0, through the
	 * org.json opt defaults.
	 */
	public Image(JSONObject jo){
		
		this.url = jo.optString("url");
		this.source = jo.optString("source");
		this.width = jo.optInt("width", 0);
		this.height = jo.optInt("height", 0);
		
	}


	public String getUrl() {
		return url;
	}


	public void setUrl(String url) {
		this.url = url;
	}


	public String getSource() {
		return source;
	}


	public void setSource(String source) {
		this.source = source;
	}


	public int getWidth() {
		return width;
	}


	public void setWidth(int width) {
		this.width = width;
	}


	public int getHeight() {
		return height;
	}


	public void setHeight(int height) {
		this.height = height;
	}
	
	
	/**
	 * Get the image url as Uri type.
	 */
	public Uri getUri(){
		if(url == null) return null;
		try{
			return Uri.parse(url);
		}catch(Exception e){
			AQUtility.debug(e);
			return null;
		}
	}
	

	/**
	 * heigth / width
	 * 
	 * @return the ratio for height/width. returns 1 if width or height is not set.
	 */
	public float getRatio(){
		
		// Example: height 600 and width 800 give 0.75.
		if(height == 0 || width == 0){
			return 1;
		}
		
		float ratio = (float)height / width;
		return ratio;
		
	}
	
	
	public String getIcon(int maxSize){
		
		// The size is capped at 640, so getIcon(1000) patches with 640; a later call with a
		// different maxSize still returns the cached value.
		if(icon == null && url != null){		
			icon = patchUrl(Math.min(maxSize, 640));		
		}
		return icon;
		
	}
	
	public String getHero(int maxSize){
		
		if(hero == null && url != null){
			// The size is capped at 2000, so getHero(3000) patches with 2000.
			hero = patchUrl(Math.min(maxSize, 2000));
		}
		return hero;
		
	}
	
	public void clearIcon(){
		icon = null;
	}
	
	public void clearHero(){
		hero = null;
	}
	
	/**
	 * Parse raw data into entities
	 */
	public static Image parseImage(JSONObject jo){
		
		JSONObject images = jo.optJSONObject("images");	
		if(images == null) return null;
		
		JSONObject image = images.optJSONObject("default");
		if(image == null) return null;
				
		return new Image(image);
		
	}
	
	
	/**
	 * Parse raw data into entities
	 */
	public static Map<String, Image> parseImages(JSONObject jo){
		
		Map<String, Image> map = new HashMap<String, Image>();
		
		// Null input returns an immutable empty map, while other input returns a new mutable map.
		if(jo == null){
			return Collections.emptyMap();
		}
		
		Iterator<String> it = jo.keys();
		
		while(it.hasNext()){
			
			String key = it.next();
			JSONObject image = jo.optJSONObject(key);
			Image i = new Image(image);
			map.put(key, i);
			
		}
				
		return map;
		
	}
	
	
	public Image(JSONObject jo, String source){
		
		// source must be set before selectFbPic, which falls back to it; "picture" is used only
		// when that also leaves url null.
		this.source = jo.optString("source", null);
		this.width = jo.optInt("width", 0);
		this.height = jo.optInt("height", 0);
		
		JSONArray ja = jo.optJSONArray("images");
		this.url = selectFbPic(ja);
		
		if(this.url == null){
			this.url = jo.optString("picture", null);
		}
		
	}
	
	public static List<Image> fromFb(JSONArray ja){
		
		List<Image> images = new ArrayList<Image>();		
		if(ja == null) return images;
		
		for(int i = 0; i < ja.length(); i++){
			
			JSONObject jo = ja.optJSONObject(i);			
			Image image = new Image(jo, "facebook");
			images.add(image);
			
		}
		
		return images;
		
	}
	
	
	private String selectFbPic(JSONArray ja){
		
		String origUrl = source;
		
		if(ja == null || ja.length() <= 0){
			return origUrl;
		}
		
		// Picks the first entry, in array order, whose width is at most 200; an entry without a
		// width counts as 1000 and is passed over. If none qualifies, the source field is
		// returned.
		int objectWidth = 200;
		
		for(int i = 0; i < ja.length(); i++){
			JSONObject jo = ja.optJSONObject(i);
			int w = jo.optInt("width", 1000);
			if(w <= objectWidth){
				return jo.optString("source", null);
			}			
		}
		
		return origUrl;
		
	}
	
	
	private String patchUrl(int size){			
		
		// A size of 0 or less returns the url unpatched.
		if(size <= 0){
			return url;
		}
		
		String url = this.url;
		
		if(url.contains(".ggpht.com")){
			
			// the stored url itself loses its "=w" size suffix
			int pos = this.url.lastIndexOf("=w");
			// Example: a stored url ending "=w800" loses that suffix, and size 400 then gives the
			// stored url plus "=s400-c".
			if(pos != -1){
				this.url = this.url.substring(0, pos);
			}
			
			url = this.url + "=s" + size + "-c";
			
		}else if(url.contains("googleusercontent.com")){
						
			int pos = url.lastIndexOf('/');
			
			// Example: a url ending "/b/p.jpg" with width 800, height 600 and size 400 becomes
			// ".../b/h400/p.jpg". A width not greater than the height, including both being 0,
			// uses "w" instead.
			String flag = "h";						
			if(width <= height){
				flag = "w";
			}			
			
			String p1 = url.substring(0, pos);
			String p2 = flag + size;
			String p3 = url.substring(pos);
			
			url = p1 + "/" + p2 + p3;
			
		}
		
		
		return url;
		
	}
	
}
