package com.elvovia.data;

import com.elvovia.base.data.Data;

/**
 * A promotion of a brand, store or reward; no members are read.
 */
public class Promotion extends Data {
	private static final long serialVersionUID = 1L;

	public Promotion(){}
}
