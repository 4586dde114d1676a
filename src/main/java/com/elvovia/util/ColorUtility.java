/*
 * Turns #RGB or #RRGGBB strings into color ints, optionally prefixed with an alpha byte.
 */
package com.elvovia.util;

import android.graphics.Color;
import android.text.TextUtils;

public class ColorUtility {
	public static boolean isHexColor(String colorCode) {
		if(TextUtils.isEmpty(colorCode))
			return false;
		return colorCode.matches("^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})$");
	}
	
	public static int parseColor(String colorString) {
		return parseColor(null, colorString);
	}
	
	public static int parseColor(float alpha, String colorString) {
		if(alpha > 1)
			throw new IllegalArgumentException("Alpha must less than 1");
		
		// Alpha 0.5 gives 127. OR-ing with 0x100 makes 0x17F, and dropping the first digit yields
		// "7F", so the result is always two digits.
		int colorInt = (int) (alpha * 255);
		String alphaHex = Integer.toHexString(colorInt | 0x100).substring(1).toUpperCase();
		return parseColor(alphaHex, colorString);
	}
	
	public static int parseColor(String alpha, String colorString) {
		if (!isHexColor(colorString))
			throw new IllegalArgumentException("Invalid color code");

		// With no alpha only six digits remain, which Color.parseColor reads as opaque.
		if(TextUtils.isEmpty(alpha))
			alpha = "";
		
		String hex = colorString.substring(1);
		// The short form doubles each digit, so "abc" becomes "aabbcc".
		if (hex.length() == 3)
			hex = hex.replaceAll("(.)", "$1$1");
		
		return Color.parseColor("#" + alpha + hex);
	}
}
