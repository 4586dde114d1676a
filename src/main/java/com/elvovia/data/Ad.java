/*
 * An advertisement with a name, a description and two maps keyed by name: images and links.
 * Callers read links by their rel name.
 */
package com.elvovia.data;

import com.elvovia.base.data.Data;
import com.elvovia.base.data.Image;
import com.elvovia.base.data.Link;

import java.util.Map;

/**
 * A brand's advertisement with images and links, filled from JSON through Data.
 */
public class Ad extends Data {
	private static final long serialVersionUID = 1L;
	private String name, desc;
	private Map<String, Image> images;
	private Map<String, Link> links;

	public Ad(){}
	public String getName() {
		return name;
	}
	public String getDesc() {
		return desc;
	}
	/**
	 * Returns null when no links map was set or when it holds no entry for rel.
	 */
	public Link getLink(String rel){
		if(links!=null)
			return links.get(rel);
		return null;
	}
	@Override
	public Map<String, Image> getImages() {
		return images;
	}
}
