/*
 * Holds queue details for a ticket: a prefix, a queue id and long values for history, last,
 * tickets, current and average. The JSONObject constructor fills them from JSON through
 * Data.transform, and the class has no logic beyond plain accessors.
 */
package com.elvovia.data;

import com.elvovia.base.data.Data;

import org.json.JSONObject;

public class TicketMeta extends Data {

	protected String id;

	protected String queuePrefix;

	protected String queueId;

	protected long queueHistory;

	protected long queueLast;

	protected long queueTickets;

	protected long queueCurrent;

	protected long queueAverage;

	/**
	 * A bare instance has null strings and zero for every long value until setters or JSON fill
	 * them.
	 */
	public TicketMeta() {

	}

	public TicketMeta(JSONObject jo) {
		Data.transform(this, jo);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getQueuePrefix() {
		return queuePrefix;
	}

	public void setQueuePrefix(String queuePrefix) {
		this.queuePrefix = queuePrefix;
	}

	public String getQueueId() {
		return queueId;
	}

	public void setQueueId(String queueId) {
		this.queueId = queueId;
	}

	public long getQueueHistory() {
		return queueHistory;
	}

	public void setQueueHistory(long queueHistory) {
		this.queueHistory = queueHistory;
	}

	public long getQueueLast() {
		return queueLast;
	}

	public void setQueueLast(long queueLast) {
		this.queueLast = queueLast;
	}

	public long getQueueTickets() {
		return queueTickets;
	}

	public void setQueueTickets(long queueTickets) {
		this.queueTickets = queueTickets;
	}

	public long getQueueCurrent() {
		return queueCurrent;
	}

	public void setQueueCurrent(long queueCurrent) {
		this.queueCurrent = queueCurrent;
	}

	public long getQueueAverage() {
		return queueAverage;
	}

	public void setQueueAverage(long queueAverage) {
		this.queueAverage = queueAverage;
	}

}
