/*
 * Holds a store's profile as read from JSON: identity and text fields, brand and location
 * references, promotions, categories, stations, features, named links, images by type, and status
 * values such as closed, published, points and distance. The JSONObject constructor fills the
 * fields through Data.transform. The two transform overrides turn nested objects and arrays into
 * Location, Brand, Promotion, Station and Category instances. The image and link lookups return
 * null instead of failing when the map or the entry is absent.
 */
package com.elvovia.data;

import com.elvovia.base.data.Data;
import com.elvovia.base.data.Image;
import com.elvovia.base.data.Link;
import com.androidquery.util.AQUtility;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Store extends Data implements Cloneable {

	private static final long serialVersionUID = 1L;

	protected long id;

	protected String name;

	protected String handle;

	protected String remark;

	protected double deliveryMin;

	protected String desc;

	protected String fbId;

	protected String youtube;

	/**
	 * Stored apart from the brand object; nothing in this class updates brandId from brand or the
	 * other way round.
	 */
	protected long brandId;

	protected long locationId;

	/**
	 * Kept separately from locationId; nothing here keeps the two in step.
	 */
	protected Location location;

	protected List<Promotion> promotions;

	protected Map<String, Image> images;
	
	private List<String> features;

	protected List<Category> categories;

	private Map<String, Link> links;

	protected List<Station> stations;

	protected Brand brand;

	protected double discount;

	protected long distance;

	private long points;

	private String chopeUrl;

	protected boolean closed;

	private Date update;

	protected String closedMessage;

	private boolean published;

	public Store() {

	}

	/**
	 * Fills this instance from jo through the shared Data.transform routine.
	 */
	public Store(JSONObject jo) {
		Data.transform(this, jo);
	}

	public List<Station> getStations() {
		return stations;
	}

	public void setStations(List<Station> stations) {
		this.stations = stations;
	}

	public long getLocationId() {
		return locationId;
	}

	public void setLocationId(long locationId) {
		this.locationId = locationId;
	}

	public void setImages(Map<String, Image> images) {
		this.images = images;
	}

	/**
	 * Converts "location" to a Location and "brand" to a Brand; other object keys return null. An
	 * exception in either conversion is passed to AQUtility.report, and the method then returns
	 * null instead of propagating it.
	 */
	@Override
	protected Object transform(final String name, final JSONObject result) {

		try {

			if ("location".equals(name)) {
				return Data.transform(Location.class, result);
			}

			if ("brand".equals(name)) {
				return Data.transform(Brand.class, result);
			}

		} catch (Exception e) {
			AQUtility.report(e);
		}

		return null;

	}

	/**
	 * Four array keys are handled, "locations", "promotions", "stations" and "categories", each
	 * turned into a list of the matching class by the inherited class-based transform; any other
	 * key returns null. Unlike the object override, exceptions here are not caught.
	 */
	@Override
	protected Object transform(final String name, final JSONArray result) {

		if ("locations".equals(name)) {
			return transform(Location.class, result);
		} else if ("promotions".equals(name)) {
			return transform(Promotion.class, result);
		} else if ("stations".equals(name)) {
			return transform(Station.class, result);
		} else if ("categories".equals(name)) {
			return transform(Category.class, result);
		} 
		return null;

	}

	/**
	 * Returns the hero string of the image stored under type at the given width, or null when
	 * images is null or has no entry for type.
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

	/**
	 * Same lookup as getImage, but asks the image for its icon at the given size.
	 */
	public String getIcon(final String type, final int size) {
		if (images != null) {
			final Image image = images.get(type);
			if (image != null) {
				return image.getIcon(size);
			}
		}
		return null;
	}

	public double getDiscount() {
		return discount;
	}

	public void setDiscount(double discount) {
		this.discount = discount;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setFbId(String fbId) {
		this.fbId = fbId;
	}

	public String getFbId() {
		return fbId;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getDesc() {
		return desc;
	}

	public void setYoutube(String youtube) {
		this.youtube = youtube;

	}

	public String getYoutube() {
		return youtube;
	}

	public void setPromotions(List<Promotion> promotions) {
		this.promotions = promotions;
	}

	public List<Promotion> getPromotions() {
		return promotions;
	}

	@Override
	public Map<String, Image> getImages() {
		return images;
	}

	public long getPoints() {
		return points;
	}

	public void setPoints(long points) {
		this.points = points;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public Location getLocation() {
		return location;
	}

	public boolean isPublished() {
		return published;
	}

	public void setPublished(boolean published) {
		this.published = published;
	}

	public Date getUpdate() {
		return update;
	}

	public void setUpdate(Date update) {
		this.update = update;
	}

	public List<String> getFeatures() {
		return features;
	}

	public void setFeatures(List<String> features) {
		this.features = features;
	}

	public List<Category> getCategories() {
		return categories;
	}

	public void setCategories(List<Category> categories) {
		this.categories = categories;
	}

	public String getChopeUrl() {
		return chopeUrl;
	}

	public void setChopeUrl(String chopeUrl) {
		this.chopeUrl = chopeUrl;
	}

	public Map<String, Link> getLinks() {
		return links;
	}

	public void setLinks(Map<String, Link> links) {
		this.links = links;
	}

	/**
	 * Null-safe lookup in links: a null map and a missing name both return null.
	 */
	public Link getLink(String name) {
		if (links != null) {
			return links.get(name);
		}
		return null;
	}

	public String getHandle() {
		return handle;
	}

	public void setHandle(String handle) {
		this.handle = handle;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getClosedMessage() {
		return closedMessage;
	}

	public void setClosedMessage(String closedMessage) {
		this.closedMessage = closedMessage;
	}

	public Brand getBrand() {
		return brand;
	}

	public void setBrand(Brand brand) {
		this.brand = brand;
	}

	public long getDistance() {
		return distance;
	}

	public void setDistance(long distance) {
		this.distance = distance;
	}

	public double getDeliveryMin() {
		return deliveryMin;
	}

	public void setDeliveryMin(double deliveryMin) {
		this.deliveryMin = deliveryMin;
	}

	public boolean isClosed() {
		return closed;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	public long getBrandId() {
		return brandId;
	}

	public void setBrandId(long brandId) {
		this.brandId = brandId;
	}

}
