/*
 * Holds one inbox message: title, body, MIME type, creation and delivery dates, keyed images, and
 * an optional brand, action and offer. The JSON constructor runs the inherited transform, and this
 * class's object hook maps the keys "brand", "action" and "offer" to their classes.
 */
package com.elvovia.data;

import com.elvovia.base.data.Data;
import com.elvovia.base.data.Image;

import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

public class Inbox extends Data {
	protected String body,title,mime;
	protected Date deliveryDate,create;
	protected Map<String,Image> images;
	protected Action action;
	protected Brand brand;
	protected Offer offer;

	public Offer getOffer() {
		return offer;
	}
	public void setOffer(Offer offer) {
		this.offer = offer;
	}
	public String getBody() {
		return body;
	}
	public void setBody(String body) {
		this.body = body;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public Date getDeliveryDate() {
		return deliveryDate;
	}
	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}
	public Date getCreate() {
		return create;
	}
	public void setCreate(Date create) {
		this.create = create;
	}
	public String getMime() {
		return mime;
	}
	public void setMime(String mime) {
		this.mime = mime;
	}
	public Inbox(){}
	public Inbox(JSONObject o){
		transform(this,o);
	}
	public Brand getBrand() {
		return brand;
	}
	public void setBrand(Brand brand) {
		this.brand = brand;
	}
	/**
	 * Returns the hero URL of the image stored under ref, or null when images or that entry is
	 * absent; getIcon does the same lookup for the icon URL.
	 */
	public String getImage(String ref,int size){
		if(images!=null){
			Image i=images.get(ref);
			if(i!=null)return i.getHero(size);
		}
		return null;
	}
	public String getIcon(String ref,int size){
		if(images!=null){
			Image i=images.get(ref);
			if(i!=null)return i.getIcon(size);
		}
		return null;
	}
	public void setImages(Map<String, Image> images) {
		this.images = images;
	}
	public Action getAction() {
		return action;
	}
	public void setAction(Action action) {
		this.action = action;
	}
	@Override
	protected Object transform(String k, JSONObject o) {
		if("brand".equals(k)){
			return transform(Brand.class,o);
		}
		if("action".equals(k)){
			return transform(Action.class,o);
		}
		if("offer".equals(k)){
			return transform(Offer.class,o);
		}
		return null;
	}
}
