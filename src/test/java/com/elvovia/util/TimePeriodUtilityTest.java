/*
 * Checks that CronUtility turns a start hour, an end hour and a seven-slot weekday mask into a
 * cron that reads back the same values. It also checks that TimePeriodUtility treats that cron
 * plus " :: hh:mm - hh:mm" as active only on a marked day inside the minute range, and joins
 * ranges with ", " in list order.
 */
package com.elvovia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elvovia.period.CronUtility;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

public class TimePeriodUtilityTest {

    /** Today at this time in Hong Kong (GMT+8), where periods are read. */
    private static Calendar hongKong(int hour, int minute) {
        // The fixed GMT+8 zone makes the hour and weekday independent of the zone of the machine
        // running the test.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        return c;
    }

    @Test
    public void aLunchPeriodIsActiveOnlyInItsHoursAndOnItsDays() throws Exception {
        long noon = hongKong(12, 15).getTimeInMillis();
        boolean[] today = new boolean[7], otherDays = new boolean[7];
        Arrays.fill(otherDays, true);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so on a Wednesday (4) this sets
        // slot 3, and otherDays becomes the exact complement of today.
        today[hongKong(12, 15).get(Calendar.DAY_OF_WEEK) - 1] = true;
        otherDays[hongKong(12, 15).get(Calendar.DAY_OF_WEEK) - 1] = false;

        String cron = CronUtility.buildCronExpression(11, 14, today);
        assertArrayEquals(today, CronUtility.getCronWeekdays(cron));
        assertEquals(11, CronUtility.getCronStartHour(cron));
        assertEquals(14, CronUtility.getCronEndHour(cron));

        String lunch = cron + " :: 11:30 - 14:30";
        String otherLunch = CronUtility.buildCronExpression(11, 14, otherDays) + " :: 11:30 - 14:30";
        assertTrue(TimePeriodUtility.isActiveTimeRange(lunch, noon));
        // 14:45 still falls within the cron's end hour 14 but after 14:30, so this expects the
        // minute range to decide.
        assertFalse("after the range", TimePeriodUtility.isActiveTimeRange(lunch, hongKong(14, 45).getTimeInMillis()));
        assertFalse("another day", TimePeriodUtility.isActiveTimeRange(otherLunch, noon));
        // The list is expected to be active because its second entry matches.
        assertTrue(TimePeriodUtility.isActiveDuration(Arrays.asList(otherLunch, lunch), noon));
        assertEquals("11:30 - 14:30, 11:30 - 14:30", TimePeriodUtility.getReadableTimeRanges(Arrays.asList(lunch, otherLunch)));
    }

    @Test
    public void anUnparsableCronIsNeverActive() {
        long now = System.currentTimeMillis();
        // Hour 25 is outside 0 to 23; the test expects false here rather than an exception.
        assertFalse(TimePeriodUtility.isActiveDuration("* * 25 ? * MON", now));
        assertFalse(TimePeriodUtility.isActiveTimeRange("* * 0-23 * * SUN-SAT :: 00:00 - 23:59", now));
    }
}
