/*
 * Represents a queue ticket that is both parsed from JSON and stored locally as an androidquery
 * datastore Entity. transform converts the nested store, member, brand and meta objects, while to
 * and from copy the plain fields to and from EntityValues, using uuid as the entity key.
 * filterTickets picks recent tickets newest first, and getQRContent builds a JSON payload that
 * identifies a ticket.
 */
package com.elvovia.data;

import com.elvovia.base.data.Data;
import com.androidquery.datastore.Entity;
import com.androidquery.datastore.EntityValues;
import com.androidquery.util.AQUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Ticket extends Data implements Entity{

	private static final long serialVersionUID = 1L;    
    
	private String uuid;

	private String id;

	private String queueId;

	private String number;

	private String station;

	private long seq;

	private long memberId;

	private long create;

	private long storeId;

	private boolean vip;

	private String status;

	private long seat;

	private long update;

	private boolean local;

	private long version;

	private Store store;
	
	private Brand brand;

	private String display;

	private Membership member;
	
	private TicketMeta meta;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getQueueId() {
		return queueId;
	}

	public void setQueueId(String queueId) {
		this.queueId = queueId;
	}

	public long getSeq() {
		return seq;
	}

	public void setSeq(long seq) {
		this.seq = seq;
	}

	public long getMemberId() {
		return memberId;
	}

	public void setMemberId(long memberId) {
		this.memberId = memberId;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public long getCreate() {
		return create;
	}

	public void setCreate(long create) {
		this.create = create;
	}

	/**
	 * Exposes storeId under the restaurant name, matching the "restaurantId" key used in storage
	 * and in the QR payload.
	 */
	public long getRestaurantId() {
		return storeId;
	}

	public void setRestaurantId(long storeId) {
		this.storeId = storeId;
	}

	public boolean isVip() {
		return vip;
	}

	public void setVip(boolean vip) {
		this.vip = vip;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public long getSeat() {
		return seat;
	}

	public void setSeat(long seat) {
		this.seat = seat;
	}

	public long getUpdate() {
		return update;
	}

	public void setUpdate(long update) {
		this.update = update;
	}

	/**
	 * Handled keys are "store", "member", "brand" and "meta", each converted into its own class;
	 * anything else returns null. Exceptions are reported through AQUtility.report and also yield
	 * null.
	 */
	@Override
	protected Object transform(final String name, final JSONObject result) {

		try {

			if ("store".equals(name)) {
				return Data.transform(Store.class, result);
			}

			if ("member".equals(name)) {
				return Data.transform(Membership.class, result);
			}
			if ("brand".equals(name)) {
				return Data.transform(Brand.class, result);
			}

			if ("meta".equals(name)) {
				return Data.transform(TicketMeta.class, result);
			}

		} catch (final Exception e) {
			AQUtility.report(e);
		}

		return null;

	}

	/**
	 * Values are written as strings, so a null queueId or id goes through String.valueOf and
	 * becomes the text "null" rather than a missing key. If put throws, the error is only logged
	 * at debug level and the partly filled object is still returned.
	 */
	public JSONObject getQRContent() {
		final JSONObject jo = new JSONObject();
		try {
			jo.put("restaurantId", String.valueOf(storeId));
			jo.put("queueId", String.valueOf(queueId));
			jo.put("ticketId", String.valueOf(id));
		} catch (final JSONException e) {
			AQUtility.debug(e);
		}
		return jo;
	}

	/**
	 * Returns a new list and leaves the input untouched; a null input throws NullPointerException
	 * in the loop.
	 */
	public static List<Ticket> filterTickets(List<Ticket> tickets) {
		List<Ticket> result = new ArrayList<>();

		for (final Ticket ticket : tickets) {
			// Keeps tickets created strictly within the last 10,800,000 ms (180 × 60 × 1000), with
			// create compared as epoch milliseconds. At now = 20,000,000 the cutoff is 9,200,000,
			// so a ticket created at 9,200,001 stays and one created at 9,200,000 is dropped.
			if (ticket.getCreate() > (System.currentTimeMillis() - (180 * 60 * 1000))) { // 3 hours
				result.add(ticket);
			}
		}
		// Sorts newest first: a larger create comes earlier. Equal times compare as 0, and
		// Collections.sort is stable, so such tickets keep their filtered order.
		Collections.sort(result, new Comparator<Ticket>() {
			@Override
			public int compare(final Ticket o1, final Ticket o2) {
				return (o1.getCreate() > o2.getCreate() ? -1 : (o1.getCreate() < o2.getCreate() ? 1 : 0));
			}
		});

		return result;
	}

	/**
	 * Column names differ from field names: create is stored as "created", storeId as
	 * "restaurantId" and update as "updated", and from reads the same names back. store, brand,
	 * display, member and meta are neither written here nor restored by from.
	 */
	@Override
	public void to(EntityValues values) {
		values.put("uuid", uuid);
		values.put("id", id);
		values.put("queueId", queueId);
		values.put("seq", Long.valueOf(seq));
		values.put("memberId", Long.valueOf(memberId));
		values.put("number", number);
		values.put("created", Long.valueOf(create));
		values.put("restaurantId", Long.valueOf(storeId));
		values.put("vip", Boolean.valueOf(vip));
		values.put("status", status);
		values.put("seat", Long.valueOf(seat));
		values.put("station", station);
		values.put("updated", Long.valueOf(update));
		values.put("local", Boolean.valueOf(local));
		values.put("version", Long.valueOf(version));

	}

	@Override
	public void from(EntityValues values) {
		uuid = values.getAsString("uuid");
		id = values.getAsString("id");
		queueId = values.getAsString("queueId");
		seq = values.getAsLong("seq");
		memberId = values.getAsLong("memberId");
		number = values.getAsString("number");
		create = values.getAsLong("created");
		storeId = values.getAsLong("restaurantId");
		// vip and local fall back to false when the column has no value; the long columns are
		// given no default here.
		vip = values.getAsBoolean("vip", false);
		status = values.getAsString("status");
		seat = values.getAsLong("seat");
		station = values.getAsString("station");
		update = values.getAsLong("updated");
		local = values.getAsBoolean("local", false);
		version = values.getAsLong("version");
	}
	
	/**
	 * Must match the key under which to writes the uuid.
	 */
	@Override
	public String getIdName() {
		
		return "uuid";
	}

	@Override
	public Object getIdValue() {
		return getUuid();
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public boolean isLocal() {
		return local;
	}

	public void setLocal(boolean local) {
		this.local = local;
	}

	public String getStation() {
		return station;
	}

	public void setStation(String station) {
		this.station = station;
	}

	/**
	 * Falls back to number only when display is null; an empty display string is returned as it
	 * is.
	 */
	public String getDisplay() {
		if(display==null){
			return number;
		}
		return display;
	}

	public void setDisplay(String display) {
		this.display = display;
	}

	public long getVersion() {
		return version;
	}

	public void setVersion(long version) {
		this.version = version;
	}

	public Store getStore() {
		return store;
	}
	
	public Brand getBrand(){
		return brand;
	}
	
	public void setBrand(Brand brand){
		this.brand = brand;
	}

	public void setStore(Store store) {
		this.store = store;
	}

	public Membership getMember() {
		return member;
	}

	public void setMember(Membership member) {
		this.member = member;
	}

	public TicketMeta getMeta() {
		return meta;
	}

	public void setMeta(final TicketMeta meta) {
		this.meta = meta;
	}

}
