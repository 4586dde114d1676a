package com.elvovia.data;

import com.elvovia.base.data.Data;

/**
 * A credit card filter entry: display text and the value sent in searches.
 */
public class CreditCard extends Data {
	private static final long serialVersionUID = 1L;
	private String display, value;

	public CreditCard(){}
	public String getDisplay() {
		return display;
	}
	public String getValue() {
		return value;
	}
}
