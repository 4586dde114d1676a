/*
 * Stores a schedule period as one string made of a cron expression and a daily time range joined
 * by " :: ", such as "<cron> :: 09:00 - 18:30", and getParts splits it back into those two halves.
 * A period is active when its cron expression matches the instant and the instant also falls
 * inside the range taken on the current day at a fixed offset of GMT+8. Time and TimeRange hold
 * the parsed clock values, and the list methods apply the single-period checks to each entry.
 */
package com.elvovia.util;

import com.elvovia.period.CronExpression;
import com.elvovia.period.CronUtility;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class TimePeriodUtility {

	/**
	 * String.split reads this as a regular expression, and here every character matches itself.
	 */
	private static final String DELIMITER = " :: ";
	
	public static String toPeriod(String cron, TimeRange time){
		return cron + DELIMITER + time.toString();
	}
	
	public static String getCronExpression(String period){
		String[] parts = getParts(period);
		if(parts == null){
			return null;
		}
		return parts[0];
	}
	
	public static TimeRange getTimeRange(String period){
		String[] parts = getParts(period);
		if(parts == null){
			return null;
		}else{
			return new TimeRange(parts[1]);
		}
	}
	
	public static boolean isValid(String period){
		return getParts(period) != null;
	}
	
	/**
	 * Returns exactly two parts or null, so a string without the delimiter, or with it twice, is
	 * rejected; "x :: " also fails because split drops the trailing empty part.
	 */
	private static String[] getParts(String period){
		String[] _period = period.split(DELIMITER);
		if(_period == null || _period.length != 2){
			return null;
		}
		return _period;
	}
	
	
	public static class Time  {
		
		private final static String SYM_TIME = ":";
		
		public Time(){
			
		}
		
		/**
		 * Parses "H:M", so "9:5" gives hour 9 and minute 5; a string without exactly one colon
		 * leaves both at 0, and a non-numeric part throws NumberFormatException.
		 */
		public Time(String time){
			String[] timeArr = time.split(SYM_TIME);
			if(timeArr != null && timeArr.length == 2){
				hour = Integer.valueOf(timeArr[0]);
				minute = Integer.valueOf(timeArr[1]);
			}
		}
		
		public Time(int hour, int minute){
			this.hour = hour;
			this.minute = minute;
		}
		
		private int hour = 0;
		private int minute = 0;
		
		public int getHour() {
			return hour;
		}
		public void setHour(int hour) {
			this.hour = hour;
		}
		public int getMinute() {
			return minute;
		}
		public void setMinute(int minute) {
			this.minute = minute;
		}
		@Override
		public String toString() {
			// Pads each field to two digits, so hour 9 and minute 5 print as "09:05".
			return getHour(hour) + SYM_TIME + getMinute(minute);
		}
		
		public String getHour(int hour){
			return (hour > 9) ? String.valueOf(hour) : "0" + hour; 
		}
		
		public String getMinute(int minute){
			return (minute > 9) ? String.valueOf(minute) : "0" + minute; 
		}
		
		public long getCurrentTimeInMillis(){
			Calendar currentTime = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
			currentTime.set(Calendar.HOUR_OF_DAY, getHour());
			currentTime.set(Calendar.MINUTE, getMinute());
			currentTime.set(Calendar.SECOND, 0);
			currentTime.set(Calendar.MILLISECOND, 0);
			return currentTime.getTimeInMillis();
		}
	}
	
	@SuppressWarnings("unused")
	private static class TimeRange {
		
		private final static String SYM_TIMERANGE = " - ";
		
		public TimeRange(Time start, Time end){
			this.start = start;
			this.end = end;
		}
		
		/**
		 * Expects "HH:MM - HH:MM"; without exactly one " - " both ends stay null, and isSatisfied
		 * then throws.
		 */
		public TimeRange(String time){
			String[] timeRange = time.split(SYM_TIMERANGE);
			if(timeRange != null && timeRange.length == 2){
				start = new Time(timeRange[0]);
				end = new Time(timeRange[1]);
			}
		}
		private Time start;
		private Time end;
		
		public Time getStart() {
			return start;
		}
		public void setStart(Time start) {
			this.start = start;
		}
		public Time getEnd() {
			return end;
		}
		public void setEnd(Time end) {
			this.end = end;
		}
		
		@Override
		public String toString() {
			return start.toString() + SYM_TIMERANGE + end.toString();
		}

		/**
		 * Builds start and end on the current GMT+8 day and compares inclusively; the end reuses
		 * the calendar, so its milliseconds are already zero. With 09:00 - 18:30, 18:30:00.000
		 * matches and 18:30:00.001 does not, and a start later than the end matches nothing.
		 */
		public boolean isSatisfied(long millis) {
			Calendar currentTimeCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
			currentTimeCalendar.set(Calendar.HOUR_OF_DAY, start.getHour());
			currentTimeCalendar.set(Calendar.MINUTE, start.getMinute());
			currentTimeCalendar.set(Calendar.SECOND, 0);
			currentTimeCalendar.set(Calendar.MILLISECOND, 0);
			long startTime = currentTimeCalendar.getTimeInMillis();

			currentTimeCalendar.set(Calendar.HOUR_OF_DAY, end.getHour());
			currentTimeCalendar.set(Calendar.MINUTE, end.getMinute());
			currentTimeCalendar.set(Calendar.SECOND, 0);
			long endTime = currentTimeCalendar.getTimeInMillis();
			
			return millis >= startTime && millis <= endTime;
		}
		
		
	}

	/**
	 * Joins the range halves with ", ", giving for example "09:00 - 12:00, 14:00 - 18:00"; a null
	 * or empty list gives null.
	 */
	public static String getReadableTimeRanges(List<String> periods) {
		String timeStr = "";
		if(periods == null || periods.size() < 1){
			return null;
		}
		for(String period : periods){
			TimeRange time = getTimeRange(period);
			if(timeStr.equals("")){
				timeStr += time.toString();
			}else{
				timeStr += ", " + time.toString();
			}
		}
		return timeStr;
	}

	/**
	 * Reads weekdays from the first period's cron expression only, and returns null if that
	 * expression fails to parse.
	 */
	public static boolean[] getDays(List<String> periods) {
		if(periods == null || periods.size() < 1){
			return null;
		}
		String firstTp = periods.get(0);
		try {
			return CronUtility.getCronWeekdays(getCronExpression(firstTp));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}
	

	/**
	 * Checks whether the given time satisfies the cron expression (GMT+8).
	 * A null expression is always active.
	 */
	public static boolean isActiveDuration(String cronExpression, long timeInMillis) {
		if(cronExpression == null){
			return true;
		}
			
		try {
			CronExpression cronExpr = new CronExpression(cronExpression);
			cronExpr.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
			return cronExpr.isSatisfiedBy(new Date(timeInMillis));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * True for a null or empty list, otherwise true as soon as any one period is active.
	 */
	public static boolean isActiveDuration(List<String> periodStrings, long time){
		if(periodStrings == null || periodStrings.size() == 0){
			return true;
		}
		for(String _string : periodStrings){
			if(isActiveTimeRange(_string, time)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * A string that does not split into two parts counts as active. Any exception, such as a cron
	 * parse failure or a range without " - ", is printed and gives false.
	 */
	public static boolean isActiveTimeRange(String periodString, long time){
		try {
			String cronExpression = getCronExpression(periodString);
			TimeRange timeRange = getTimeRange(periodString);
			if(cronExpression == null || timeRange == null){
				return true;
			}
			CronExpression cronExpr = new CronExpression(cronExpression);
			cronExpr.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
			if(cronExpr.isSatisfiedBy(new Date(time)) && timeRange.isSatisfied(time)){
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Returns today's end time of the first period whose time range contains the given time,
	 * or Long.MAX_VALUE if there is none.
	 */
	public static long getNextEndTime(List<String> periods, long time){
		// Parses the range directly rather than through TimeRange, skipping entries without the
		// delimiter or " - "; both ends are inclusive and the first match wins.
		if(periods == null){
			return Long.MAX_VALUE;
		}
		for(String period : periods){
			String[] parts = getParts(period);
			if(parts == null){
				continue;
			}
			String timeStr = parts[1];
			String[] timeStrs = timeStr.split(" - ");
			if(timeStrs.length != 2){
				continue;
			}
			final Time start = new Time(timeStrs[0]);
			final Time end = new Time(timeStrs[1]);
			if(time >= start.getCurrentTimeInMillis() && time <= end.getCurrentTimeInMillis()){
				return end.getCurrentTimeInMillis();
			}
		}
		return Long.MAX_VALUE;
	}
}
