/*
 * A reward offered to a member: id, type, reward id, used flag, expiry, and the nested reward and
 * brand objects. The JSON constructor fills the fields through Data.transform(this, o), and the
 * override below builds the nested objects into their classes.
 */
package com.elvovia.data;

import com.elvovia.base.data.Data;

import java.util.Date;

import org.json.JSONObject;

/**
 * A reward offered to a member, filled from JSON through Data.
 */
public class Offer extends Data {
	private static final long serialVersionUID = 1L;
	private String id, type;
	private long rewardId;
	private boolean used;
	private Date expire;
	private Reward reward;
	private Brand brand;

	public Offer(){}
	public Offer(JSONObject o){
		// Fills this instance's fields from o.
		transform(this,o);
	}
	@Override
	protected Object transform(String k, JSONObject o) {
		if("reward".equals(k)){
			return transform(Reward.class,o);
		}
		if("brand".equals(k)){
			return transform(Brand.class,o);
		}
		return null;
	}
	public String getId() {
		return id;
	}
	public String getType() {
		return type;
	}
	public long getRewardId() {
		return rewardId;
	}
	public boolean isUsed() {
		return used;
	}
	public Date getExpire() {
		return expire;
	}
	public Reward getReward() {
		return reward;
	}
	public Brand getBrand() {
		return brand;
	}
}
