package com.elvovia.data;

import com.elvovia.base.data.Data;
import com.elvovia.base.data.Image;

import java.util.List;
import java.util.Map;

/**
 * A menu item of an item group, filled from JSON through Data.
 */
public class Item extends Data {
	private static final long serialVersionUID = 1L;
	private String id, name, group;
	private double price;
	private long inventory;
	private boolean published, soldOut, takeout, noNeed;
	private List<String> tags;
	private Map<String, Image> images;

	public Item(){}
	/**
	 * The "no need" entry of a group: published, free and never sold out.
	 */
	public static Item createNoNeed(String name){
		Item item = new Item();
		item.name = name;
		item.published = true;
		item.inventory = -1;
		item.noNeed = true;
		return item;
	}
	public boolean isNoNeedItem() {
		return noNeed;
	}
	public String getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public String getGroup() {
		return group;
	}
	public double getPrice() {
		return price;
	}
	public long getInventory() {
		return inventory;
	}
	public boolean isPublished() {
		return published;
	}
	public boolean isSoldOut() {
		return soldOut;
	}
	public boolean isTakeout() {
		return takeout;
	}
	public List<String> getTags() {
		return tags;
	}
	@Override
	public Map<String, Image> getImages() {
		return images;
	}
}
