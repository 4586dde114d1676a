/*
 * The signed-in member: identity fields, birthdate, regions, the single membership object and the
 * list of all memberships. The JSON constructor fills them through Data.transform(this, o); the
 * two overrides build the nested "membership" object and the "memberships" array into Membership
 * objects. getMembership(long) looks a brand up in that list. The setters let the gender,
 * birthdate and membership list be changed locally.
 */
package com.elvovia.data;

import com.elvovia.base.data.Data;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The signed-in member, filled from the data of member/me.json through Data.
 */
public class Profile extends Data {
	private static final long serialVersionUID = 1L;
	private long pId;
	private String firstName, lastName, email, phone, gender, language, facebookId;
	private Date birthdate;
	private List<String> regions;
	private List<Membership> memberships;
	private Membership membership;

	public Profile(){}
	public Profile(JSONObject o){
		// Fills this instance's fields from o.
		transform(this,o);
	}
	@Override
	protected Object transform(String k, JSONObject o) {
		// Maps the single "membership" object; an object under any other key gives null.
		if("membership".equals(k)){
			return transform(Membership.class,o);
		}
		return null;
	}
	@Override
	protected Object transform(String k, JSONArray o) {
		// Maps the "memberships" array; an array under any other key gives null.
		if("memberships".equals(k)){
			return transform(Membership.class,o);
		}
		return null;
	}
	/**
	 * Null when the member has no membership of the brand.
	 */
	public Membership getMembership(long brandId){
		// A linear scan that returns the first match; it also returns null when the list was never
		// set. With memberships for brands [3, 7], brand 7 returns the second entry and brand 5
		// returns null.
		if(memberships!=null){
			for(Membership m:memberships){
				if(m.getBrandId()==brandId)return m;
			}
		}
		return null;
	}
	/**
	 * Returns the object read from the "membership" key; the brand lookup does not touch it.
	 */
	public Membership getMembership() {
		return membership;
	}
	public List<Membership> getMemberships() {
		return memberships;
	}
	public void setMemberships(List<Membership> memberships) {
		// getMembership(long) searches whatever list was set here.
		this.memberships = memberships;
	}
	public long getPId() {
		return pId;
	}
	public String getFirstName() {
		return firstName;
	}
	public String getLastName() {
		return lastName;
	}
	public String getEmail() {
		return email;
	}
	public String getPhone() {
		return phone;
	}
	public String getGender() {
		return gender;
	}
	public void setGender(String gender) {
		this.gender = gender;
	}
	public String getLanguage() {
		return language;
	}
	public String getFacebookId() {
		return facebookId;
	}
	public Date getBirthdate() {
		return birthdate;
	}
	public void setBirthdate(Date birthdate) {
		this.birthdate = birthdate;
	}
	public List<String> getRegions() {
		return regions;
	}
}
