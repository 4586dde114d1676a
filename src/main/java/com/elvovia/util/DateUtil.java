package com.elvovia.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    public static boolean isDateExpired(Date date) {
        return date != null && date.getTime() < System.currentTimeMillis();
    }

    /**
     * Reads a date shown as StringUtil.dateToMonthDayYear writes it ("MMMM dd, yyyy") and returns
     * its epoch milliseconds. Text that is not such a date throws NullPointerException.
     */
    public static long STRING_TO_DATE_UNIX(String date) {
        SimpleDateFormat df = new SimpleDateFormat("MMMM dd, yyyy", Locale.ENGLISH);
        return df.parse(date, new ParsePosition(0)).getTime();
    }
}
