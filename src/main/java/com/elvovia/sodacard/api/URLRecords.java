/*
 * Builds the relative API paths for reward requests. Fixed paths are held in static strings, and
 * the methods build the paths that need coordinates or a brand, reward or offer id. addUrlLocale
 * can then add a locale query parameter, based on the app's current language.
 */
package com.elvovia.sodacard.api;

import android.net.Uri;

import com.elvovia.sodacard.MainApplication;
import com.androidquery.util.AQUtility;

import java.util.Locale;

public class URLRecords {
	public static String OFFERS_URL =
		"/api/v1/reward/offer.json";

	public static String START_UP_URL =
		"/api/v1/reward/startup.json";

	public static String PROFILE_EDIT_URL =
		"/api/v1/reward/member/me.json";
		
	public static String MEMBERS_REGISTRATION_URL =
			"/api/v1/reward/member.json";
		
	public static String MERCHANT_LOGIN_URL =
			"/api/v1/reward/mlogin.json";
		
	public static String FACEBOOK_URL =
			"/api/v1/reward/flogin.json";
	
	public static String MEMBERSHIP_URL =
			"/api/v1/reward/membership.json";
	
	public static String RESET_PASSWORD_URL =
			"/api/v1/reward/password.json";
	
	public static String REWARDS_URL =
			"/api/v1/reward/reward.json";
	
	/**
	 * Longitude and latitude are joined using Java's default double formatting, so longitude 103.8
	 * and latitude 1.5 give brand.json?longitude=103.8&latitude=1.5.
	 */
	public static String EXPLORE_URL(double longitude, double latitude){
		return "/api/v1/reward/brand.json?longitude=" + longitude + "&latitude=" + latitude;
	}
	
	public static String EXPLORE_DETAIL_URL(long id){
		return "/api/v1/reward/brand/" + id + ".json";
	}

	public static String INBOX_URL = 
			"/api/v1/reward/message.json";
	
	public static String ACTIVITY_URL = 
			"/api/v1/reward/activity.json";

	public static String REWARD_DETAIL_URL(long reward_id) {
		return "/api/v1/reward/reward/"+reward_id+".json";
	}

	public static String OFFER_DETAIL_URL(String next) {
		return "/api/v1/reward/offer/"+next+".json";
	}
	
	/**
	 * Reads the language of the application context's current configuration. Any language other
	 * than "en", such as "fr", gets locale=zh appended, and an English locale returns the url
	 * unchanged. Uri.Builder adds '?' or '&' depending on whether the url already has a query.
	 */
	public static String addUrlLocale(String url){

		Locale locale = MainApplication.getContext().getResources().getConfiguration().locale;
		AQUtility.debug("URL Locale modifier called located",locale.getLanguage()+" *** "+url );
		if(!locale.getLanguage().equals("en")){
		Uri uri = Uri.parse(url);
		Uri.Builder builder = uri.buildUpon();
		builder.appendQueryParameter("locale", "zh");
		builder.build();
		AQUtility.debug("From add URL Locale",builder.toString());
		return builder.toString();
		}
		
		return url;
	}
}
