/*
 * A featured search with a title, the query it runs and images keyed by name; getImages overrides
 * Data's accessor to return that map.
 */
package com.elvovia.data;

import com.elvovia.base.data.Data;
import com.elvovia.base.data.Image;

import java.util.Map;

/**
 * A featured search: a title, its query and images.
 */
public class Feature extends Data {
	private static final long serialVersionUID = 1L;
	private String title, query;
	private Map<String, Image> images;

	public Feature(){}
	public String getTitle() {
		return title;
	}
	public String getQuery() {
		return query;
	}
	@Override
	public Map<String, Image> getImages() {
		return images;
	}
}
