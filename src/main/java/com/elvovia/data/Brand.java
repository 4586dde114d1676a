/*
 * Models a brand parsed from JSON: its profile text, point settings, keyed images and links, and
 * lists of stores, rewards, promotions, campaigns, ads and offers. The inherited transform(this,o)
 * fills the fields. The two transform(String,...) overrides map the keys "gift", "stores",
 * "promotions", "rewards", "campaigns", "instagrams", "ads" and "offers" to their element classes.
 * Helper methods then read these collections: getStore and getClosestStore scan stores,
 * getWelcomeCampaign and hasWelcomeGift scan campaigns, and getImage, getIcon and getLink read the
 * maps.
 */
package com.elvovia.data;

import com.elvovia.base.data.Data;
import com.elvovia.base.data.Image;
import com.elvovia.base.data.Link;
import com.androidquery.util.AQUtility;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Brand extends Data implements Cloneable {
	private static final long serialVersionUID = 1L;
	protected long id,checkinPoints,stampPoints;
	protected String name,fbId,desc,privacy,youtube,igId;
	protected List<Store> stores;
	protected Map<String,Image> images;
	protected List<Image> instagrams;
	protected List<Reward> rewards;
	protected List<Promotion> promotions;
	protected List<Offer> offers;
	protected List<String> tags,features,styles,creditcards;
	protected List<Campaign> campaigns;
	protected boolean redeemCode;
	private boolean limited;
	private Map<String,Link> links;
	protected List<Ad> ads;
	protected double service;
	private String feedUrl;
	private Gift gift;
	/**
	 * Boxed so that null means "not yet computed"; hasWelcomeGift fills it on first use.
	 */
	private Boolean hasWelcomeGift;
	private double price;
	private Date update;
	private boolean published;
	private String subtitle;
	private long stampInterval;
	
	public Brand(){
		super();
	}

	public Brand(JSONObject o){
		super();
		transform(this,o);
	}

	public String getIgId() {
		return igId;
	}

	public void setIgId(String igId) {
		this.igId = igId;
	}	
	public String getSubtitle() {
		return subtitle;
	}
	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}
	public Gift getGift() {
		return gift;
	}
	public void setGift(Gift gift) {
		this.gift = gift;
	}
	public List<Offer> getOffers() {
		return offers;
	}
	public void setOffers(List<Offer> offers) {
		this.offers = offers;
	}
	public long getStampPoints() {
		return stampPoints;
	}
	public long getStampInterval() {
		return stampInterval;
	}
	public void setStampInterval(long stampInterval) {
		this.stampInterval = stampInterval;
	}
	public void setStampPoints(long stampPoints) {
		this.stampPoints = stampPoints;
	}
	public List<Ad> getAds() {
		return ads;
	}
	public List<String> getStyles() {
		return styles;
	}
	public void setStyles(List<String> styles) {
		this.styles = styles;
	}
	public void setAds(List<Ad> ads) {
		this.ads = ads;
	}
	public List<Image> getInstagrams() {
		return instagrams;
	}
	public void setInstagrams(List<Image> instagrams) {
		this.instagrams = instagrams;
	}
	public List<String> getTags() {
		return tags;
	}
	public void setTags(List<String> tags) {
		this.tags = tags;
	}	
	public List<String> getCreditcards() {
		return creditcards;
	}
	public void setCreditcards(List<String> creditcards) {
		this.creditcards = creditcards;
	}
	public boolean isRedeemCode() {
		return redeemCode;
	}
	public void setRedeemCode(boolean redeemCode) {
		this.redeemCode = redeemCode;
	}
	public List<Campaign> getCampaigns() {
		return campaigns;
	}
	public void setCampaigns(List<Campaign> campaigns) {
		this.campaigns = campaigns;
	}
	public String getPrivacy() {
		return privacy;
	}
	public void setPrivacy(String privacy) {
		this.privacy = privacy;
	}
	public long getCheckinPoints() {
		return checkinPoints;
	}
	public void setCheckinPoints(long checkinPoints) {
		this.checkinPoints = checkinPoints;
	}	
	public void setImages(Map<String, Image> images) {
		this.images = images;
	}
	public List<String> getFeatures() {
		return features;
	}
	public void setFeatures(List<String> features) {
		this.features = features;
	}
	public Map<String,Link> getLinks() {
		return links;
	}
	public void setLinks(Map<String,Link> links) {
		this.links = links;
	}
	
	@Override
	protected Object transform(String k, JSONObject o) {
		try{
		if("gift".equals(k)){
			return transform(Gift.class,o);
		}
		}catch(Exception e){AQUtility.report(e);}
		return null;
	}
	@Override
	protected Object transform(String k, JSONArray o) {
		if("stores".equals(k)){
			return transform(Store.class,o);
		}
		if("promotions".equals(k)){
			return transform(Promotion.class,o);
		}
		if("rewards".equals(k)){
			return transform(Reward.class,o);
		}
		if("campaigns".equals(k)){
			return transform(Campaign.class,o);
		}
		if("instagrams".equals(k)){
			return transform(Image.class,o);
		}
		if("ads".equals(k)){
			return transform(Ad.class,o);
		}
		if("offers".equals(k)){
			return transform(Offer.class,o);
		}
		return null;
	}
	/**
	 * Returns the first campaign in list order whose type is "welcome", or null when there are no
	 * campaigns or none match.
	 */
	public Campaign getWelcomeCampaign(){
		if(getCampaigns()!=null){
			for(Campaign c:getCampaigns()){
				if(c.getType().equals("welcome"))
					return c;
			}
		}
		return null;
	}
	/**
	 * The answer is cached on the first call, so campaigns set or changed afterwards do not alter
	 * it.
	 */
	public Boolean hasWelcomeGift(){
		if(hasWelcomeGift==null){
			hasWelcomeGift=getWelcomeCampaign()!=null;
		}
		return hasWelcomeGift;
	}
	/**
	 * Null when links is unset or has no entry for rel.
	 */
	public Link getLink(String rel){
		if(links!=null)
			return links.get(rel);
		return null;
	}
	/**
	 * Looks up ref in images and asks that Image for its hero URL at the given size; returns null
	 * if the map or the entry is missing.
	 */
	public String getImage(String ref,int size){
		if(images!=null){
			Image i=images.get(ref);
			if(i!=null)return i.getHero(size);
		}
		return null;
	}
	/**
	 * Same lookup as getImage, but returns the Image's icon URL.
	 */
	public String getIcon(String ref,int size){
		if(images!=null){
			Image i=images.get(ref);
			if(i!=null)return i.getIcon(size);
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
	public void setStores(List<Store> stores) {
		this.stores = stores;
	}
	public List<Store> getStores() {
		return stores;
	}
	/**
	 * Rebuilds an id-to-store map on every call. If two stores share an id, the later one wins.
	 * Returns null for an unknown id or when there are no stores.
	 */
	public Store getStore(long id){
		Map<Long,Store> m=new HashMap<Long,Store>();
		if(getStores()!=null)for(Store s:getStores())m.put(s.getId(),s);
		return m.get(id);
	}
	public void setRewards(List<Reward> rewards) {
		this.rewards = rewards;
	}
	public List<Reward> getRewards() {
		return rewards;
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
	public double getService() {
		return service;
	}
	public void setService(double service) {
		this.service = service;
	}
	@Override
	public Map<String, Image> getImages() {
		return images;
	}
	
	/**
	 * Haversine great-circle distance in meters on a sphere of radius 6371 km. For example, two
	 * points one degree of latitude apart on the same meridian give dLat of about 0.017453 rad, a
	 * of about 7.615e-5, c of about 0.017453 and a result of about 111,195 m.
	 */
	private static double distFrom(double lat1, double lng1, double lat2, double lng2) {
	    double earthRadius = 6371000; // meters
	    double dLat = Math.toRadians(lat2-lat1);
	    double dLng = Math.toRadians(lng2-lng1);
	    double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
	               Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
	               Math.sin(dLng/2) * Math.sin(dLng/2);
	    double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
	    return earthRadius * c;
	}
	/**
	 * Stores without a location are skipped, and the strict < keeps the first of equally close
	 * stores. Returns null if the list is null or empty, or if no store has a location.
	 */
	public Store getClosestStore(double lat,double lng){
		List<Store> ss= getStores();
		if(ss!=null && ss.size()!=0){
			double min=Double.MAX_VALUE;
			Store s=null;
			for(Store t:ss){
				Location le=t.getLocation();
				if(le!=null){
					double ds=distFrom(lat,lng,le.getLatitude(),le.getLongitude());
					if(ds<min){
						min=ds;
						s=t;
					}
				}
			}
			return s;
		}
		return null;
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

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public String getFeedUrl() {
		return feedUrl;
	}

	public void setFeedUrl(String feedUrl) {
		this.feedUrl = feedUrl;
	}

	public boolean isLimited() {
		return limited;
	}

	public void setLimited(boolean limited) {
		this.limited = limited;
	}	
}
