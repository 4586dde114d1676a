/*
 * Mutable holder pairing an integer value with an integer position.
 */
package com.elvovia.period;

class ValueSet {
	public int value;
	public int pos;
}
