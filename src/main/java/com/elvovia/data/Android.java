/*
 * Carries an app release record: a download link, a version string, and numeric code, major, minor
 * and revision values, all filled from JSON by the inherited transform.
 */
package com.elvovia.data;

import com.elvovia.base.data.Data;

import org.json.JSONObject;

public class Android extends Data {	
	public Android(){}
	/**
	 * No transform hook is overridden here, so every key goes through Data's own handling.
	 */
	public Android(JSONObject o){
		transform(this,o);
	}
	private String link,version;
	private long code,major,minor,revision;
	public long getRevision() {
		return revision;
	}
	public void setRevision(long revision) {
		this.revision = revision;
	}
	public long getMinor() {
		return minor;
	}
	public void setMinor(long minor) {
		this.minor = minor;
	}
	public String getLink() {
		return link;
	}
	public void setLink(String link) {
		this.link = link;
	}
	public long getCode() {
		return code;
	}
	public void setCode(long code) {
		this.code = code;
	}
	public long getMajor() {
		return major;
	}
	public void setMajor(long major) {
		this.major = major;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}	
}
