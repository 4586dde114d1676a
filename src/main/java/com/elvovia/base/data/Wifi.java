/*
 * Holds one Wi-Fi network record and can rewrite content URLs to point at its mirror host. The
 * JSON constructor fills only id, name, ssid, code, type, phost and pport, so mhost, mport,
 * priority and band stay null or zero until their setters run. getContentUrl prefers the static
 * debug host, then mhost, and passes either one with mport to translateMirror.
 */
package com.elvovia.base.data;

import com.elvovia.util.WifiUtility;
import com.androidquery.util.AQUtility;

import org.json.JSONObject;

public class Wifi extends Data {
	private static final long serialVersionUID = 1L;
	private long id;
	private String name,ssid,code;
	private String type,phost,mhost;
	private int pport,priority,mport,band;
	
	public Wifi(){}
	/**
	 * Through the explicit fallbacks, absent string keys become null and absent numbers become 0.
	 */
	public Wifi(JSONObject o){
		id=o.optLong("id",0);
		name=o.optString("name",null);
		ssid=o.optString("ssid",null);
		code=o.optString("code",null);
		type=o.optString("type",null);
		phost=o.optString("phost",null);
		pport=o.optInt("pport",0);
	}
	/**
	 * Connected means WifiUtility returned a non-null result for this SSID.
	 */
	public boolean isConnected(){
		if(ssid==null)return false;
		return WifiUtility.isConfirmedConnected(AQUtility.getContext(),ssid)!=null;
	}
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getSsid() {
		return ssid;
	}
	public void setSsid(String ssid) {
		this.ssid = ssid;
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getPhost() {
		return phost;
	}
	public void setPhost(String phost) {
		this.phost = phost;
	}
	public int getPport() {
		return pport;
	}
	public void setPport(int pport) {
		this.pport = pport;
	}
	@Override
	public String toString(){
		JSONObject o=new JSONObject();
		try{
			o.putOpt("ssid", ssid);
			o.putOpt("phost", phost);
			o.putOpt("pport", pport);
			o.putOpt("mhost", mhost);
			o.putOpt("mport", mport);
		}catch(Exception e){}
		return o.toString();
	}
	public String getMhost() {
		return mhost;
	}
	public void setMhost(String mhost) {
		this.mhost = mhost;
	}
	public int getMport() {
		return mport;
	}
	public void setMport(int mport) {
		this.mport = mport;
	}
	public int getPriority() {
		return priority;
	}
	public void setPriority(int priority) {
		this.priority = priority;
	}
	public int getBand() {
		return band;
	}
	public void setBand(int band) {
		this.band = band;
	}
	public String getContentUrl(String u){
		if(DEBUG_HOST!=null)return translateMirror(u,DEBUG_HOST,mport);
		if(mhost!=null)return translateMirror(u,mhost,mport);
		return u;
	}
	/**
	 * Static, so one debug mirror applies to every instance at once; setting it to null turns it
	 * off.
	 */
	private static String DEBUG_HOST;
	public static void setDebugMirror(String h){
		DEBUG_HOST=h;
	}
	// replaces the host and port of the url with the mirror's
	private String translateMirror(String u,String h,int p) {
		try{
			int i=u.indexOf("//")+2;
			int start=u.indexOf("/",i+2);
			u=u.substring(0,i)+h+":"+p+u.substring(start,u.length());
		}catch(Exception e){e.printStackTrace();}
		return u;
	}
}
