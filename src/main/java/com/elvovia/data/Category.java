/*
 * A menu category with its item groups and images. The groups array is built into ItemGroup
 * objects, and availability is judged only from the first group's published items.
 */
package com.elvovia.data;

import com.elvovia.base.data.Data;
import com.elvovia.base.data.Image;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * A menu category of a store; its first item group holds the main items.
 */
public class Category extends Data {
	private static final long serialVersionUID = 1L;
	private String id, name;
	private boolean published;
	private List<ItemGroup> groups;
	private Map<String, Image> images;

	public Category(){}
	@Override
	protected Object transform(String k, JSONArray o) {
		if("groups".equals(k)){
			return transform(ItemGroup.class,o);
		}
		return null;
	}
	/**
	 * Other groups are not checked. If the first group holds only unpublished items, the result is
	 * false even when a later group has published ones.
	 */
	public boolean isMainItemAvailable(){
		return groups!=null && groups.size()>0 && groups.get(0).getPublishedItem().size()>0;
	}
	public String getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public boolean isPublished() {
		return published;
	}
	public List<ItemGroup> getGroups() {
		return groups;
	}
	@Override
	public Map<String, Image> getImages() {
		return images;
	}
}
