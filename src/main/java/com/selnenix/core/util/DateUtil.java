package com.selnenix.core.util;

import com.selnenix.core.model.DateOpeningTime;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as the backend writes them: "yyyy-MM-dd HH:mm:ss", or "yyyy-MM-dd" for a day, read in a
 * branch's time zone (e.g. "Europe/London").
 */
public class DateUtil {

    /**
     * Now in the given time zone, e.g. "2024-05-01 18:30:00".
     */
    public static String getCurrentDate(String timeZone) {
        // A new SimpleDateFormat on each call, because the class is not safe to share between
        // threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone(timeZone));
        return format.format(new Date());
    }

    /**
     * True when the day of date (any time part is ignored) is today plus dayOffset days in the
     * time zone: offset 0 is today, 1 tomorrow.
     */
    public static boolean isSameDayMonthYear(String date, int dayOffset, String timeZone) throws ParseException {
        // Uses the same zone as parseDay, so both calendars read their year and day fields in one
        // zone.
        Calendar target = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
        // add rolls over month and year ends: 31 Dec plus 1 gives 1 Jan.
        target.add(Calendar.DATE, dayOffset);
        return isSameDay(parseDay(date, timeZone), target);
    }

    /**
     * True when next's specific date is the day after today's specific date.
     */
    public static boolean isNextDayDateOpeningTime(DateOpeningTime today, DateOpeningTime next, String timeZone) throws ParseException {
        Calendar dayAfter = parseDay(today.getSpecificDate(), timeZone);
        dayAfter.add(Calendar.DATE, 1);
        return isSameDay(dayAfter, parseDay(next.getSpecificDate(), timeZone));
    }

    private static Calendar parseDay(String date, String timeZone) throws ParseException {
        // An unknown zone id falls back to GMT rather than failing.
        TimeZone tz = TimeZone.getTimeZone(timeZone);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        format.setTimeZone(tz);
        Calendar calendar = Calendar.getInstance(tz);
        // parse(String) reads only as much text as the pattern needs. A trailing time such as "
        // 18:30:00" is therefore ignored.
        calendar.setTime(format.parse(date));
        return calendar;
    }

    private static boolean isSameDay(Calendar a, Calendar b) {
        // Compares the calendar day, not the instant, so 00:00 and 23:59 on one day match.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

}
