/*
 * A bounded list that keeps the newest entries. With length 3, adding a, b, c and then d leaves b,
 * c, d.
 */
package com.elvovia.util;

import java.util.LinkedList;

public class CircularList<E> extends LinkedList<E> {
	private static final long serialVersionUID = 1L;
	private int length;

	public CircularList(int length) {
		this.length = length;
	}
	
	@Override
	public boolean add(E object) {
		super.add(object);
		if (super.size() > this.length)
			super.removeFirst();
		return true;
	}

	public int getLength() {
		return length;
	}
}
