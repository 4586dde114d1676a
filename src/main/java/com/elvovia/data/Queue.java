/*
 * A store's ticket queue: id, prefix, seats, tnc, the current number, min, max and range, the
 * active and onlineService flags, and its tickets. Only the "tickets" array needs mapping; it is
 * built into Ticket objects.
 */
package com.elvovia.data;

import com.elvovia.base.data.Data;

import java.util.List;

import org.json.JSONArray;

/**
 * A ticket queue of a store for a range of party sizes, filled from JSON through Data.
 */
public class Queue extends Data {
	private static final long serialVersionUID = 1L;
	private String id, prefix, seats, tnc;
	private long current, min, max, range;
	private boolean active, onlineService;
	private List<Ticket> tickets;

	public Queue(){}
	@Override
	protected Object transform(String k, JSONArray o) {
		// Only the "tickets" array is mapped; an array under any other key gives null.
		if("tickets".equals(k)){
			return transform(Ticket.class,o);
		}
		return null;
	}
	public String getId() {
		return id;
	}
	public String getPrefix() {
		return prefix;
	}
	public String getSeats() {
		return seats;
	}
	public String getTnc() {
		return tnc;
	}
	public long getCurrent() {
		return current;
	}
	public long getMin() {
		return min;
	}
	public long getMax() {
		return max;
	}
	public long getRange() {
		return range;
	}
	public boolean isActive() {
		return active;
	}
	public boolean isOnlineService() {
		return onlineService;
	}
	/**
	 * Unlike ItemGroup's items, this list gets no initial value here, so callers should expect
	 * null when no tickets were set.
	 */
	public List<Ticket> getTickets() {
		return tickets;
	}
}
