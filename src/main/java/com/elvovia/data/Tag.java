/*
 * Holds a tag value, a display name and images keyed by type, filled from JSON by the JSONObject
 * constructor.
 */
package com.elvovia.data;

import com.elvovia.base.data.Data;
import com.elvovia.base.data.Image;

import java.util.Map;

import org.json.JSONObject;

public class Tag extends Data  {

	protected String tag;
	
	protected String name;

	protected Map<String, Image> images;

	public Tag() {

	}

	public Tag(JSONObject jo) {
		transform(this, jo);
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setImages(Map<String, Image> images) {
		this.images = images;
	}

	/**
	 * Returns the hero string at the given width for the image under type, or null when the map or
	 * the entry is missing; getIcon does the same for icons.
	 */
	public String getImage(final String type, final int width) {
		if (images != null) {
			final Image image = images.get(type);
			if (image != null) {
				return image.getHero(width);
			}
		}
		return null;
	}

	public String getIcon(final String type, final int size) {
		if (images != null) {
			final Image image = images.get(type);
			if (image != null) {
				return image.getIcon(size);
			}
		}
		return null;
	}

	@Override
	public Map<String, Image> getImages() {
		return images;
	}
}
