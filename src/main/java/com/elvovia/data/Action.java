package com.elvovia.data;

import com.elvovia.base.data.Data;

/**
 * The action of an inbox message, filled from JSON through Data.
 */
public class Action extends Data {
	private static final long serialVersionUID = 1L;
	private String action, msg, url;

	public Action(){}
	public String getAction() {
		return action;
	}
	public String getMsg() {
		return msg;
	}
	public String getUrl() {
		return url;
	}
}
