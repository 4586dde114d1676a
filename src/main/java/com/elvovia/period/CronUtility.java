/*
 * Converts between a cron expression and two plain schedule forms: an hour range or 24 hour flags,
 * together with 7 weekday flags. Each static reader parses its argument into a fresh private
 * instance and copies the HOUR and DAY_OF_WEEK value sets parsed by the CronExpression base class
 * into arrays or min/max values. The two builders go the other way and write a six-field string
 * with wildcards in the first two fields, a "?" day-of-month and an "*" month. Weekday index 0 is
 * Sunday in both directions, so a day set {1,2} reads as flags 0 and 1, which build back as
 * "SUN,MON".
 */
package com.elvovia.period;

import java.text.ParseException;
import java.util.TreeSet;

public class CronUtility extends CronExpression {

	private CronUtility(String cronExpression) throws ParseException {
		super(cronExpression);
	}

	/**
	 * Day value d sets flag d-1. Values outside 1..7 are skipped, so the 7-element array is never
	 * overrun.
	 */
	private boolean[] getWeekdays() {
		boolean[] wd = new boolean[7];
		TreeSet<Integer> set = new TreeSet(getSet(DAY_OF_WEEK));
		for (Object o : set) {
			Integer t = Integer.valueOf(String.valueOf(o));
			if (isValidDay(t))
				wd[t - 1] = true;
		}
		return wd;
	}

	/**
	 * Hour values outside 0..23, such as 99, are dropped instead of indexing past the 24-element
	 * array.
	 */
	private boolean[] getTimeHours() {
		boolean[] hours = new boolean[24];
		TreeSet<Integer> set = new TreeSet(getSet(HOUR));
		for (Object o : set) {
			Integer t = Integer.valueOf(String.valueOf(o));
			if (isValidHour(t))
				hours[t] = true;
		}
		return hours;
	}

	/**
	 * Smallest parsed hour, or 0 when the set is empty.
	 */
	private int getStartHour() {
		TreeSet<Integer> set = new TreeSet(getSet(HOUR));
		if (set.isEmpty())
			return 0;
		return Integer.valueOf(String.valueOf(set.first()));
	}

	/**
	 * Largest parsed hour, except that a trailing 99 is removed and the next largest is used. An
	 * empty set yields 0.
	 */
	private int getEndHour() {
		TreeSet<Integer> set = new TreeSet(getSet(HOUR));
		if (set.isEmpty())
			return 0;
		Integer t = Integer.valueOf(String.valueOf(set.last()));
		if (t == 99) {
			set.remove(t);
			t = Integer.valueOf(String.valueOf(set.last()));
		}
		if (t==null)
			return 0;
		return t;
	}

	private boolean isValidDay(int d) {
		return (d == 1 || d == 2 || d == 3 || d == 4 || d == 5 || d == 6 || d == 7);
	}

	private boolean isValidHour(int d) {
		return (d >= 0 && d <= 23);
	}

	/* ======================= STATIC METHODS =======================*/

	public static int getCronStartHour(String cronExpression) throws ParseException {
		// Each call parses the expression again, and a malformed expression surfaces as
		// ParseException from the base constructor.
		CronUtility c = new CronUtility(cronExpression);
		return c.getStartHour();
	}

	public static int getCronEndHour(String cronExpression) throws ParseException {
		CronUtility c = new CronUtility(cronExpression);
		return c.getEndHour();
	}

	public static boolean[] getCronWeekdays(String cronExpression) throws ParseException {
		CronUtility c = new CronUtility(cronExpression);
		return c.getWeekdays();
	}

	public static boolean[] getCronTimeHours(String cronExpression) throws ParseException {
		CronUtility c = new CronUtility(cronExpression);
		return c.getTimeHours();
	}

	/**
	 * Example: 9, 17 and flags true only at 1 and 5 give "* * 9-17 ? * MON,FRI". Both hours must
	 * be in 0..23, and the array must be exactly 7 long with at least one true flag; otherwise
	 * IllegalArgumentException is thrown.
	 */
	public static String buildCronExpression(int startHour, int endHour, boolean[] weekdays) {
		String[] daysOfWeek = { "SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT" };
		if (startHour < 0 || startHour >= 24 || endHour < 0 || endHour >= 24 || weekdays == null || weekdays.length != 7) {
			throw new IllegalArgumentException();
		}
		boolean emptyDays = true;
		String weekDaysPart = "";
		for (int i = 0; i < weekdays.length; i++) {
			boolean b = weekdays[i];
			if (b) {
				if (weekDaysPart.length() > 0) {
					weekDaysPart += ",";
				}
				weekDaysPart += daysOfWeek[i];
				emptyDays = false;
			}
		}
		if (emptyDays) {
			throw new IllegalArgumentException();
		}

		return "* * " + startHour + "-" + endHour + " ? * " + weekDaysPart;

	}

	/**
	 * Example: hours true at 8 and 13 with weekdays true only at 0 give "* * 8,13 ? * SUN". The
	 * weekday checks match the range builder, and at least one hour flag must also be true.
	 */
	public static String buildCronExpression(boolean[] hours, boolean[] weekdays) {
		String[] daysOfWeek = { "SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT" };
		if (hours == null || hours.length!=24 || weekdays == null || weekdays.length != 7) {
			throw new IllegalArgumentException();
		}
		boolean emptyDays = true;
		String weekDaysPart = "";
		for (int i = 0; i < weekdays.length; i++) {
			boolean b = weekdays[i];
			if (b) {
				if (weekDaysPart.length() > 0) {
					weekDaysPart += ",";
				}
				weekDaysPart += daysOfWeek[i];
				emptyDays = false;
			}
		}
		if (emptyDays) {
			throw new IllegalArgumentException();
		}
		
		boolean emptyHours = true;
		String hoursPart = "";
		for (int i = 0; i < hours.length; i++) {
			boolean b = hours[i];
			if (b) {
				if (hoursPart.length() > 0) {
					hoursPart += ",";
				}
				hoursPart += i;
				emptyHours = false;
			}
		}
		if (emptyHours) {
			throw new IllegalArgumentException();
		}		

		return "* * " + hoursPart + " ? * " + weekDaysPart;

	}
	
}
