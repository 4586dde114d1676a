package com.elvovia.data;

import com.elvovia.base.data.Data;

/**
 * A post of a brand's Facebook feed, filled from JSON through Data.
 */
public class FbFeed extends Data {
	private static final long serialVersionUID = 1L;
	private String message, story, created_time;

	public FbFeed(){}
	public String getMessage() {
		return message;
	}
	public String getStory() {
		return story;
	}
	public String getCreated_time() {
		return created_time;
	}
}
