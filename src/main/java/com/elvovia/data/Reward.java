/*
 * Holds a reward as read from JSON: name, description, type, cost, quota, dates, publish state,
 * restriction, redemption count, hint, store ids, a brand and a map of images keyed by type. The
 * JSONObject constructor fills the fields through Data.transform. The two transform overrides
 * choose how nested objects and arrays are converted. The image helpers read from the images map
 * and return null when nothing matches.
 */
package com.elvovia.data;

import com.elvovia.base.data.Data;
import com.elvovia.base.data.Image;
import com.androidquery.util.AQUtility;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Reward extends Data implements Cloneable {

    private static final long serialVersionUID = 1L;

    protected long id;

    protected String name;

    protected String desc;

    protected String type;

    protected List<Long> storeIds;

    protected Map<String, Image> images;

    private long quota;

    private long cost;

    private Date start;

    private Date end;

    private Date expire;

    private boolean published;

    private Date create;

    private Date update;

    private String restriction;

    private long redemptions;

    private String hint;

    private Brand brand;

    public Reward() {

    }

    /**
     * Fills this instance from jo through the shared Data.transform routine.
     */
    public Reward(JSONObject jo) {
        Data.transform(this, jo);
    }

    public List<Long> getStoreIds() {
        return storeIds;
    }

    public void setStoreIds(List<Long> storeIds) {
        this.storeIds = storeIds;
    }

    public Brand getBrand() {
        return brand;
    }

    public void setBrand(Brand brand) {
        this.brand = brand;
    }

    public long getRedemptions() {
        return redemptions;
    }

    public void setRedemptions(long redemptions) {
        this.redemptions = redemptions;
    }

    public String getRestriction() {
        return restriction;
    }

    public void setRestriction(String restriction) {
        this.restriction = restriction;
    }

    public long getQuota() {
        return quota;
    }

    public void setQuota(long quota) {
        this.quota = quota;
    }

    public Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public long getCost() {
        return cost;
    }

    public void setCost(long cost) {
        this.cost = cost;
    }

    public Date getCreate() {
        return create;
    }

    public void setCreate(Date create) {
        this.create = create;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setImages(Map<String, Image> images) {
        this.images = images;
    }

    /**
     * Only the "brand" key is converted, into a Brand; every other object key returns null. A
     * failure during conversion is passed to AQUtility.report and also yields null rather than
     * propagating.
     */
    @Override
    protected Object transform(final String name, final JSONObject result) {

        try {

            if ("brand".equals(name)) {
                return Data.transform(Brand.class, result);
            }

        } catch (Exception e) {
            AQUtility.report(e);
        }

        return null;

    }

    /**
     * Maps "locations" to a list of Location and "promotions" to a list of Promotion using the
     * inherited class-based transform; any other array key returns null. Unlike the object
     * override, exceptions here are not caught.
     */
    @Override
    protected Object transform(final String name, final JSONArray result) {

        if ("locations".equals(name)) {
            return transform(Location.class, result);
        } else if ("promotions".equals(name)) {
            return transform(Promotion.class, result);
        }
        return null;

    }

    /**
     * Looks up the image stored under type and returns its hero string for the requested width. It
     * returns null when images is null or has no entry for type, so callers must check.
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

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }

    @Override
    public Map<String, Image> getImages() {
        return images;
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

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public Date getExpire() {
        return expire;
    }

    public void setExpire(Date expire) {
        this.expire = expire;
    }

}
