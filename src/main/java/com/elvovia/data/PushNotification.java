/*
 * The payload of a push message: type, action, target, url, and the two message texts msg and
 * msg_zh. The JSON constructor fills them through Data.transform(this, o), and there are no nested
 * objects.
 */
package com.elvovia.data;

import com.elvovia.base.data.Data;

import org.json.JSONObject;

/**
 * The JSON message of a push, filled through Data.
 */
public class PushNotification extends Data {
	private static final long serialVersionUID = 1L;
	private String type, action, target, url, msg, msg_zh;

	public PushNotification(){}
	public PushNotification(JSONObject o){
		// Fills this instance's fields from o.
		transform(this,o);
	}
	public String getType() {
		return type;
	}
	public String getAction() {
		return action;
	}
	public String getTarget() {
		return target;
	}
	public String getUrl() {
		return url;
	}
	public String getMsg() {
		return msg;
	}
	public String getMsg_zh() {
		return msg_zh;
	}
}
