package com.elvovia.data;

import com.elvovia.base.data.Data;

/**
 * A brand campaign (e.g. type "welcome") giving a reward, filled from JSON through Data.
 */
public class Campaign extends Data {
	private static final long serialVersionUID = 1L;
	private String type;
	private long rewardId;

	public Campaign(){}
	public String getType() {
		return type;
	}
	public long getRewardId() {
		return rewardId;
	}
}
