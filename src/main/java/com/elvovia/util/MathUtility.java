/*
 * Decimal arithmetic and rounding on doubles, done through text so that results follow the decimal
 * digits a double prints as.
 */
package com.elvovia.util;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * Deal with double number precisely.
 */
public class MathUtility {

	/**
	 * Rounds half up to two places rather than always upward: 2.346 gives 2.35 and 2.341 gives
	 * 2.34. Locale.US keeps the dot separator that parseDouble needs.
	 */
	public static double roundUp2(double price) {
		return Double.parseDouble(String.format(Locale.US, "%.2f", price));
	}

	public static double roundUp1(double value) {
		return Double.parseDouble(String.format(Locale.US, "%.1f", value));
	}

	public static double multiply(double a, double b) {
		// String.valueOf hands BigDecimal the short decimal form, so add(0.1, 0.2) gives 0.3
		// rather than 0.30000000000000004. NaN or infinite input throws NumberFormatException.
		String s1 = String.valueOf(a);
		String s2 = String.valueOf(b);
		BigDecimal c1 = new BigDecimal(s1);
		BigDecimal c2 = new BigDecimal(s2);
		return c1.multiply(c2).doubleValue();
	}

	public static double add(double a, double b) {
		String s1 = String.valueOf(a);
		String s2 = String.valueOf(b);
		BigDecimal c1 = new BigDecimal(s1);
		BigDecimal c2 = new BigDecimal(s2);
		return c1.add(c2).doubleValue();
	}

	public static double subtract(double a, double b) {
		String s1 = String.valueOf(a);
		String s2 = String.valueOf(b);
		BigDecimal c1 = new BigDecimal(s1);
		BigDecimal c2 = new BigDecimal(s2);
		return c1.subtract(c2).doubleValue();
	}

}
