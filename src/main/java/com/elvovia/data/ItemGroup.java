/*
 * A named group of menu items with its rules: number of choices and the modifier, optional and
 * repeat flags. Its items array is built into Item objects, and getPublishedItem filters them for
 * display.
 */
package com.elvovia.data;

import com.elvovia.base.data.Data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * A group of menu items with its choice rules, filled from JSON through Data.
 */
public class ItemGroup extends Data {
	private static final long serialVersionUID = 1L;
	private String id, name;
	private int choices;
	private boolean modifier, optional, repeat;
	/**
	 * Starts as an empty list, so getPublishedItem can loop without a null check when no items
	 * were set.
	 */
	private List<Item> items = new ArrayList<Item>();

	public ItemGroup(){}
	@Override
	protected Object transform(String k, JSONArray o) {
		if("items".equals(k)){
			return transform(Item.class,o);
		}
		return null;
	}
	/**
	 * Builds a new list on each call, keeping the original order. For items [A published, B
	 * unpublished, C published] it returns [A, C]; changing the returned list leaves items
	 * untouched.
	 */
	public List<Item> getPublishedItem(){
		List<Item> result = new ArrayList<Item>();
		for(Item i:items){
			if(i.isPublished())result.add(i);
		}
		return result;
	}
	public List<Item> getItems() {
		return items;
	}
	public String getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public int getChoices() {
		return choices;
	}
	public boolean isModifier() {
		return modifier;
	}
	public boolean isOptional() {
		return optional;
	}
	public boolean isRepeat() {
		return repeat;
	}
}
