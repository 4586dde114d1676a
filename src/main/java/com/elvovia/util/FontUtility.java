/*
 * Loads typefaces from app assets and caches each by asset path in a static map, so each path is
 * read from assets only once and the same Typeface is returned afterwards.
 */
package com.elvovia.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class FontUtility {

	private static Map<String, Typeface> fonts = new HashMap<String, Typeface>();
	
	public static Typeface getFont(Context context, String path){
		
		Typeface font = fonts.get(path);
		
		if(font == null){
			font = Typeface.createFromAsset(context.getAssets(), path);
			fonts.put(path, font);
		}
		
		return font;
		
	}
	
	public static Typeface getImpactFont(Context context){
		return getFont(context, "fonts/impact.ttf");
	}
	
	public static Typeface getRobotoFont(Context context){
		return getFont(context, "fonts/Roboto-Regular.ttf");
	}
	
	public static Typeface getRobotoLightFont(Context context){
		return getFont(context, "fonts/Roboto-Light.ttf");
	}
}
