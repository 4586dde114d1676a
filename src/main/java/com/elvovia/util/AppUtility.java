/*
 * Keeps the app locale: stores the chosen locale string in preferences, applies a Locale to the
 * app's resources and tags URLs with the stored value. setAppLocale saves before it applies, so
 * later patchLocale calls see the new locale.
 */
package com.elvovia.util;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.androidquery.util.AQUtility;

import java.util.Locale;

public class AppUtility {
	public static String patchLocale(String url) {
		String lang = PrefUtility.get(Constants.PREF_LOCALE, "en");
		// If the URL already has a query string, "&locale=en" is appended; otherwise "?locale=en"
		// starts one. A '?' at index 0 counts as absent.
		if (url.indexOf("?") > 0)
			url += "&locale=" + lang;
		else
			url += "?locale=" + lang;
		return url;
	}
	
	public static Locale makeLocale(String strLocale) {
		// Splits on '_': "zh_TW" gives language zh and country TW, and "en" gives a language only.
		// Three or more parts return null.
		String[] sLocales = String.valueOf(strLocale).split("_");
		switch(sLocales.length) {
		case 1:
			return new Locale(sLocales[0]);
		case 2:
			return new Locale(sLocales[0], sLocales[1]);
		}
		return null;
	}

	private static void persistLocale(Locale locale) {
		AQUtility.debug("persistLocale", locale.toString());
		PrefUtility.put(Constants.PREF_LOCALE, locale.toString());
	}

	public static void setAppLocale(Application app, Locale locale){
	    Context ctx = app.getBaseContext();
	    Resources res = ctx.getResources();
	    Configuration conf = res.getConfiguration();
		conf.locale = locale;
		persistLocale(locale);
		res.updateConfiguration(conf, res.getDisplayMetrics());
	}
	
	public static Locale getAppLocale(Application app) {
	    Context ctx = app.getBaseContext();
	    Resources res = ctx.getResources();
	    Configuration conf = res.getConfiguration();
	    return conf.locale;
	}

	public static String getDefaultLocale() {
		// Any system language code containing "zh" maps to zh_TW.
		if (Locale.getDefault().getLanguage().contains("zh"))
			return "zh_TW";
		else
			return "en";
	}
}
