package com.elvovia.data;

import com.elvovia.base.data.Data;

/**
 * A brand's gift, filled from JSON through Data.
 */
public class Gift extends Data {
	private static final long serialVersionUID = 1L;
	private String hint;

	public Gift(){}
	public String getHint() {
		return hint;
	}
}
