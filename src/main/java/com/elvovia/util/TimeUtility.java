package com.elvovia.util;

import android.text.format.DateUtils;

import com.androidquery.util.AQUtility;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Utilities for accessing and manipulating time.
 *
 */
public class TimeUtility {
	/**
	 * Determines whether a time has already been reached.
	 */
	public static boolean expired(long time) {
		long now = System.currentTimeMillis();
		AQUtility.debug("now", now);
		// Reaching the time exactly already counts as expired.
		return now >= time;
	}
	
	/**
	 * Formats a given time.
	 */
	public static String format(long time) {
		if (time <= 0) {
			return "Unknown";
		}
		
		// Date.toString uses the device's default time zone.
		Date date = new Date(time);
		return date.toString();
	}
	
	public static String formatPlayerDuration(long milliseconds) {
		// Only minutes and seconds are shown, so 3,725,000 ms (1 h 2 min 5 s) prints "02:05".
		SimpleDateFormat playerTimeFormat = new SimpleDateFormat("mm:ss");
		playerTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return playerTimeFormat.format(new Date(milliseconds));
	}
	
	/**
	 * Gets the relative time for display purposes.
	 */
	public static CharSequence relativeSmartTime(long when, long now) {
		// Any future time gives a negative difference and takes the coarse path. Only times at least
		// a day old use relativePreciseTime.
		if (now-when < DateUtils.DAY_IN_MILLIS) {
			return relativeTime(when, now);
		} else {
			return relativePreciseTime(when, now);
		}
	}
	
	/**
	 * Gets the relative time for display purposes.
	 */
	public static CharSequence relativeTime(long when, long now) {
		CharSequence timeText = "";
		if (now == 0) {
			return timeText;
		}

		// Moves when one second back and caps it at now, so the span never lies in the future. For
		// example, when = now + 5000 becomes now.
		when = Math.min(when-DateUtils.SECOND_IN_MILLIS, now);
		timeText = DateUtils.getRelativeTimeSpanString(when, now, DateUtils.SECOND_IN_MILLIS, 0);
		return timeText;
	}
	
	/**
	 * Gets the relative time for display purposes.
	 */
	public static CharSequence relativePreciseTime(long when, long now) {
		CharSequence timeText = "";
		if (now == 0) {
			return timeText;
		}
		
		when = Math.min(when-DateUtils.SECOND_IN_MILLIS, now);
		// Uses minute resolution, and spans beyond a day switch to a date display.
		timeText = DateUtils.getRelativeDateTimeString(AQUtility.getContext(), when, DateUtils.MINUTE_IN_MILLIS, DateUtils.DAY_IN_MILLIS, 0);
		return timeText;
	}
	
	/**
	 * Gets the relative time for display purposes.
	 */
	public static CharSequence relativeSecondsTime(long when, long now) {
		CharSequence timeText = "";
		if (now == 0) {
			return timeText;
		}
		
		when = Math.min(when-DateUtils.SECOND_IN_MILLIS, now);
		timeText = DateUtils.getRelativeDateTimeString(AQUtility.getContext(), when, DateUtils.SECOND_IN_MILLIS, DateUtils.DAY_IN_MILLIS, 0);
		return timeText;
	}

	public static String getCurrentDate(){
		// The date part uses the default time zone, with a fixed midnight time appended.
		return getCurrentDate("yyyy-MM-dd") + " 00:00:00";
	}

    public static String getCurrentDate(String pattern) {
        Calendar calendar = Calendar.getInstance();
        Date date = calendar.getTime();
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        String strDate = format.format(date);
        return strDate;
    }

    public static String getCurrentDateTime() {
        Calendar calendar = Calendar.getInstance();
        Date date = calendar.getTime();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        String strDate = format.format(date);
        return strDate;
    }
}
