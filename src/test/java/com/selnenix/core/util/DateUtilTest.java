/*
 * Tests DateUtil's day comparisons against dates built in a named time zone. The day helper
 * formats "today plus offset days" in a zone, and on wraps a date string in a DateOpeningTime. The
 * tests cover three things: the same-day check ignores the time of day, next-day detection crosses
 * month, leap-day and year ends, and the current date string is the zone's wall-clock time.
 */
package com.selnenix.core.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selnenix.core.model.DateOpeningTime;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

public class DateUtilTest {

    // UTC+14 and UTC-11: their calendar dates always differ.
    private static final String EAST = "Pacific/Kiritimati";
    private static final String WEST = "Pacific/Pago_Pago";

    /**
     * Adds the offset in whole days on a calendar in the zone and formats the result with a
     * formatter set to that zone, so day(EAST, 1) is tomorrow's date as seen in that zone.
     */
    private static String day(String timeZone, int offset) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setTimeZone(TimeZone.getTimeZone(timeZone));
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
        calendar.add(Calendar.DATE, offset);
        return format.format(calendar.getTime());
    }

    /**
     * Only the specific date is set; the other fields of the opening time are left at their
     * defaults.
     */
    private static DateOpeningTime on(String date) {
        DateOpeningTime dateOpeningTime = new DateOpeningTime();
        dateOpeningTime.setSpecificDate(date);
        return dateOpeningTime;
    }

    @Test
    public void sameDayComparesDayOnlyInTheBranchZone() throws Exception {
        String today = day(EAST, 0);
        // The check is true when the date equals today plus the offset in the zone.
        assertTrue(DateUtil.isSameDayMonthYear(today, 0, EAST));
        // A time part after the date does not change the result, even at the day's last second.
        assertTrue(DateUtil.isSameDayMonthYear(today + " 23:59:59", 0, EAST));
        assertFalse(DateUtil.isSameDayMonthYear(today, 1, EAST));
        assertTrue(DateUtil.isSameDayMonthYear(day(EAST, 1), 1, EAST));
        // The same date tested in the western zone fails, because that zone is still on an earlier
        // calendar day.
        assertFalse(DateUtil.isSameDayMonthYear(today, 0, WEST));
    }

    @Test
    public void nextDayRollsOverMonthAndYear() throws Exception {
        // 2024 is a leap year, so the day after 28 February is the 29th.
        assertTrue(DateUtil.isNextDayDateOpeningTime(on("2024-02-28"), on("2024-02-29"), "Europe/London"));
        // A two-day gap is not "next day".
        assertFalse(DateUtil.isNextDayDateOpeningTime(on("2024-02-28"), on("2024-03-01"), "Europe/London"));
        assertTrue(DateUtil.isNextDayDateOpeningTime(on("2024-12-31"), on("2025-01-01"), "Europe/London"));
        // The order matters: the second date must follow the first.
        assertFalse(DateUtil.isNextDayDateOpeningTime(on("2024-05-02"), on("2024-05-01"), "Europe/London"));
    }

    @Test
    public void currentDateIsNowInTheZone() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone(EAST));
        // The string is parsed back as an instant in the same zone; an allowance of 5000 ms covers
        // the time between the two clock reads.
        long shown = format.parse(DateUtil.getCurrentDate(EAST)).getTime();
        assertTrue(Math.abs(System.currentTimeMillis() - shown) < 5000);
    }
}
