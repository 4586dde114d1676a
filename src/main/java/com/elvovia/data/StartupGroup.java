package com.elvovia.data;

import com.elvovia.base.data.Data;

import java.util.List;

import org.json.JSONArray;

/**
 * A startup group of featured searches, filled from JSON through Data.
 */
public class StartupGroup extends Data {
	private static final long serialVersionUID = 1L;
	private List<Feature> queries;

	public StartupGroup(){}
	@Override
	protected Object transform(String k, JSONArray o) {
		if("queries".equals(k)){
			return transform(Feature.class,o);
		}
		return null;
	}
	public List<Feature> getQueries() {
		return queries;
	}
}
