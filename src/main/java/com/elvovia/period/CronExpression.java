package com.elvovia.period;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * A cron expression of six or seven fields: seconds minutes hours day-of-month month day-of-week
 * [year]. A field takes '*', values, ranges "a-b" (wrapping past the field's end when a > b),
 * lists "a,b" and steps "/n"; month names JAN..DEC and day names SUN..SAT (1 = SUN). Exactly one
 * of day-of-month and day-of-week must be '?'.
 */
public class CronExpression {

	protected static final int SECOND = 0;
	protected static final int MINUTE = 1;
	protected static final int HOUR = 2;
	protected static final int DAY_OF_MONTH = 3;
	protected static final int MONTH = 4;
	protected static final int DAY_OF_WEEK = 5;
	protected static final int YEAR = 6;

	// Set markers: '*' and '?'
	private static final int ALL_SPEC = 99;
	private static final int NO_SPEC = 98;

	private static final int[] MIN = { 0, 0, 0, 1, 1, 1, 1970 };
	private static final int[] MAX = { 59, 59, 23, 31, 12, 7, 2199 };
	private static final List<String> MONTHS = Arrays.asList("JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC");
	private static final List<String> DAYS = Arrays.asList("SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT");

	private final String expression;
	private final List<TreeSet<Integer>> sets = new ArrayList<TreeSet<Integer>>();
	private TimeZone timeZone = TimeZone.getDefault();

	public CronExpression(String cronExpression) throws ParseException {
		if (cronExpression == null) {
			throw new ParseException("null cron expression", 0);
		}
		expression = cronExpression.trim().toUpperCase(Locale.US);
		String[] fields = expression.split("\\s+");
		if (fields.length < 6 || fields.length > 7) {
			throw new ParseException("6 or 7 fields expected: " + cronExpression, 0);
		}
		for (int type = SECOND; type <= YEAR; type++) {
			sets.add(parseField(type < fields.length ? fields[type] : "*", type));
		}
		if (getSet(DAY_OF_MONTH).contains(NO_SPEC) == getSet(DAY_OF_WEEK).contains(NO_SPEC)) {
			throw new ParseException("'?' is needed in exactly one of day-of-month and day-of-week: " + cronExpression, 0);
		}
	}

	protected TreeSet<Integer> getSet(int type) {
		return sets.get(type);
	}

	public void setTimeZone(TimeZone timeZone) {
		this.timeZone = timeZone;
	}

	/**
	 * True when every field of the date, read in this expression's time zone, is in its set.
	 */
	public boolean isSatisfiedBy(Date date) {
		Calendar c = Calendar.getInstance(timeZone);
		c.setTime(date);
		int[] values = { c.get(Calendar.SECOND), c.get(Calendar.MINUTE), c.get(Calendar.HOUR_OF_DAY),
				c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_WEEK), c.get(Calendar.YEAR) };
		for (int type = SECOND; type <= YEAR; type++) {
			TreeSet<Integer> set = sets.get(type);
			if (!set.contains(ALL_SPEC) && !set.contains(NO_SPEC) && !set.contains(values[type])) {
				return false;
			}
		}
		return true;
	}

	private TreeSet<Integer> parseField(String field, int type) throws ParseException {
		TreeSet<Integer> set = new TreeSet<Integer>();
		for (String part : field.split(",", -1)) {
			parsePart(part, type, set);
		}
		return set;
	}

	private void parsePart(String part, int type, TreeSet<Integer> set) throws ParseException {
		if (part.equals("?")) {
			if (type != DAY_OF_MONTH && type != DAY_OF_WEEK) {
				throw error("'?' is only allowed for day-of-month and day-of-week", part);
			}
			set.add(NO_SPEC);
			return;
		}
		int span = MAX[type] - MIN[type] + 1;
		int slash = part.indexOf('/');
		String range = slash < 0 ? part : part.substring(0, slash);
		int step = 1;
		if (slash >= 0) {
			String s = part.substring(slash + 1);
			if (!s.matches("\\d{1,4}") || (step = Integer.parseInt(s)) < 1 || step > span) {
				throw error("bad step", part);
			}
		}
		int from, to;
		if (range.equals("*")) {
			if (slash < 0) {
				set.add(ALL_SPEC);
				return;
			}
			from = MIN[type];
			to = MAX[type];
		} else {
			ValueSet v = getValue(range, 0, type);
			from = v.value;
			to = slash < 0 ? from : MAX[type];
			if (v.pos < range.length()) {
				if (range.charAt(v.pos) != '-') {
					throw error("unexpected character", part);
				}
				ValueSet end = getValue(range, v.pos + 1, type);
				if (end.pos != range.length()) {
					throw error("unexpected character", part);
				}
				to = end.value;
			}
		}
		int count = (to - from + span) % span;
		for (int i = 0; i <= count; i += step) {
			set.add(MIN[type] + (from - MIN[type] + i) % span);
		}
	}

	/**
	 * Reads a number, or a month or day name, at position i; pos is where reading stopped.
	 */
	private ValueSet getValue(String s, int i, int type) throws ParseException {
		ValueSet v = new ValueSet();
		int end = i;
		if (end < s.length() && Character.isLetter(s.charAt(end))) {
			end = Math.min(i + 3, s.length());
			List<String> names = type == MONTH ? MONTHS : type == DAY_OF_WEEK ? DAYS : null;
			int index = names == null ? -1 : names.indexOf(s.substring(i, end));
			if (index < 0) {
				throw error("unknown name", s);
			}
			v.value = index + 1;
		} else {
			while (end < s.length() && Character.isDigit(s.charAt(end))) {
				end++;
			}
			if (end == i || end - i > 4) {
				throw error("number expected", s);
			}
			v.value = Integer.parseInt(s.substring(i, end));
			if (v.value < MIN[type] || v.value > MAX[type]) {
				throw error("value out of range", s);
			}
		}
		v.pos = end;
		return v;
	}

	private ParseException error(String message, String part) {
		return new ParseException(message + " in '" + part + "' of " + expression, 0);
	}
}
