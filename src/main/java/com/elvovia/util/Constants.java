/*
 * Shared durations in milliseconds, aspect ratios given as height over width, and preference keys.
 */
package com.elvovia.util;

public interface Constants {
    public static final long TEN_MIN = 10 * 60 * 1000;
    public static final long HOUR = 60 * 60 * 1000;
    public static final long HALF_DAY = 12 * HOUR;
    public static final long DAY = 24 * HOUR;
    /**
     * A month is fixed at 30 days.
     */
    public static final long MONTH = 30 * DAY;
    
    /**
     * For 16:9 the value is 9/16 = 0.5625.
     */
    public static final float RATIO_16X9 = 0.5625f;
    public static final float RATIO_16X6 = 0.375f;
    public static final float RATIO_1X1 = 1.0f;
    public static final float RATIO_4X3 = 0.75f;
    
	public static final String PREF_LANG = "pref.language";
	public static final String PREF_LOCALE = "pref.locale";
}
