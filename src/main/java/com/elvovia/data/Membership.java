/*
 * Ties a member id to a brand id, with counters for points and checkins, a creation value held as
 * a long, liked and surveyed flags, a survey URL and a list of offers. Its two transform hooks
 * turn a nested "brand" object into a Brand and an "offers" array into Offer objects. The class
 * has no JSON constructor of its own.
 */
package com.elvovia.data;

import com.elvovia.base.data.Data;
import com.androidquery.util.AQUtility;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Membership extends Data {
	private static final long serialVersionUID = 1L;
	private long id;
	private long memberId;
	private long brandId;
	private long points,checkins;
	private long create;
	private Brand brand;
	private List<Offer> offers;
	private boolean liked,surveyed;
	private String surveyUrl;

	public String getSurveyUrl() {
		return surveyUrl;
	}
	public void setSurveyUrl(String surveyUrl) {
		this.surveyUrl = surveyUrl;
	}
	public boolean isSurveyed() {
		return surveyed;
	}
	public void setSurveyed(boolean surveyed) {
		this.surveyed = surveyed;
	}
	public Brand getBrand() {
		return brand;
	}
	public void setBrand(Brand brand) {
		this.brand = brand;
	}
	public long getBrandId() {
		return brandId;
	}
	public void setBrandId(long brandId) {
		this.brandId = brandId;
	}
	public long getMemberId() {
		return memberId;
	}
	public void setMemberId(long memberId) {
		this.memberId = memberId;
	}
	public long getCreate() {
		return create;
	}
	public void setCreate(long create) {
		this.create = create;
	}
	public long getPoints() {
		return points;
	}
	public void setPoints(long points) {
		this.points = points;
	}
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public List<Offer> getOffers() {
		return offers;
	}
	public void setOffers(List<Offer> offers) {
		this.offers = offers;
	}
	@Override
	protected Object transform(String k, JSONObject o) {
		try{
		if("brand".equals(k)){
			return transform(Brand.class,o);
		}
		}catch(Exception e){AQUtility.report(e);}
		return null;
	}
	@Override
	protected Object transform(String k, JSONArray o) {
		try{
		if("offers".equals(k)){
			return transform(Offer.class,o);
		}
		}catch(Exception e){}
		return null;
	}
	public long getCheckins() {
		return checkins;
	}
	public void setCheckins(long checkins) {
		this.checkins = checkins;
	}
	public boolean isLiked() {
		return liked;
	}
	public void setLiked(boolean liked) {
		this.liked = liked;
	}	
}
