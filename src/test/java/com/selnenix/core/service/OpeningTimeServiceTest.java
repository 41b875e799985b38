/*
 * Checks OpeningTimeService against branches built here: a full week of DELIVERY day times plus
 * optional date entries, all in the Europe/London zone. The tests cover whether a branch is open
 * now, whether a time lies inside a slot or before a set number of minutes ahead of its close,
 * joining a slot that ends at 24:00 with one that starts at midnight, and finding the next day's
 * times. Several results depend on the clock, so the helpers compute today in the branch zone.
 */
package com.selnenix.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.DateOpeningTime;
import com.selnenix.core.model.DateTimeSlot;
import com.selnenix.core.model.DayOpeningTime;
import com.selnenix.core.model.DayTimeSlot;
import com.selnenix.core.model.TimeHolder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;

public class OpeningTimeServiceTest {

    /**
     * Used both as the branch time zone and in today(), so the weekday and date the tests build
     * match the day the service checks.
     */
    private static final String ZONE = "Europe/London";
    /**
     * 1440 minutes; an interval one minute longer reaches past the end of any all-day slot.
     */
    private static final int ALL_DAY = 24 * 60;

    private final OpeningTimeService service = new OpeningTimeService();

    private static DayTimeSlot daySlot(int startHour, int startMinute, int closingHour, int closingMinute) {
        DayTimeSlot slot = new DayTimeSlot();
        slot.setStartHour(startHour);
        slot.setStartMinute(startMinute);
        slot.setClosingHour(closingHour);
        slot.setClosingMinute(closingMinute);
        return slot;
    }

    private static DateTimeSlot dateSlot(int startHour, int startMinute, int closingHour, int closingMinute) {
        DateTimeSlot slot = new DateTimeSlot();
        slot.setStartHour(startHour);
        slot.setStartMinute(startMinute);
        slot.setClosingHour(closingHour);
        slot.setClosingMinute(closingMinute);
        return slot;
    }

    private static TimeHolder time(int hour, int minutes) {
        TimeHolder holder = new TimeHolder();
        holder.setHour(hour);
        holder.setMinutes(minutes);
        return holder;
    }

    /**
     * Calendar numbers days from 1 (Sunday) to 7 (Saturday), matching the day values set in
     * branch.
     */
    private static int today() {
        return Calendar.getInstance(TimeZone.getTimeZone(ZONE)).get(Calendar.DAY_OF_WEEK);
    }

    /** A full week (days 1..7 in order) of DELIVERY times; all-day slot on today or on the other days. */
    private static Branch branch(boolean openToday, DateOpeningTime... dateOpeningTimes) {
        List<DayOpeningTime> week = new ArrayList<>();
        for (int day = 1; day <= 7; day++) {
            DayOpeningTime dayOpeningTime = new DayOpeningTime();
            dayOpeningTime.setDay(day);
            dayOpeningTime.setOrderType("DELIVERY");
            // openToday true opens only today; false opens every other day and leaves today empty.
            boolean open = (day == today()) == openToday;
            // 0:00 to 24:00 covers the whole day.
            dayOpeningTime.setDayTimeSlots(open ? Arrays.asList(daySlot(0, 0, 24, 0)) : Collections.<DayTimeSlot>emptyList());
            week.add(dayOpeningTime);
        }
        Branch branch = new Branch();
        branch.setTimeZone(ZONE);
        branch.setDayOpeningTimes(week);
        branch.setDateOpeningTimes(Arrays.asList(dateOpeningTimes));
        return branch;
    }

    private static DateOpeningTime todayDateOpeningTime(DateTimeSlot... slots) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setTimeZone(TimeZone.getTimeZone(ZONE));
        DateOpeningTime dateOpeningTime = new DateOpeningTime();
        // Formatted in the branch zone so the entry names the same day today() returns, even when
        // the device zone is already on another date.
        dateOpeningTime.setSpecificDate(format.format(Calendar.getInstance().getTime()));
        dateOpeningTime.setOrderType("DELIVERY");
        dateOpeningTime.setDateTimeSlots(Arrays.asList(slots));
        return dateOpeningTime;
    }

    @Test
    public void openWhenTodaysSlotLastsBeyondNowPlusInterval() {
        // With no lead time the all-day slot is open; a lead of ALL_DAY + 1 minutes ends after
        // 24:00 whatever the time; COLLECTION has no times at all.
        assertTrue(service.isBranchOpenLocal(branch(true), 0, "DELIVERY"));
        assertFalse(service.isBranchOpenLocal(branch(true), ALL_DAY + 1, "DELIVERY"));
        assertFalse(service.isBranchOpenLocal(branch(true), 0, "COLLECTION"));
    }

    @Test
    public void closedWhenTodayHasNoSlotOrTodaysDateEntryIsClosed() {
        // Today has no weekly slot here.
        assertFalse(service.isBranchOpenLocal(branch(false), 0, "DELIVERY"));
        // A date entry for today overrides the weekly times, in both directions.
        assertFalse(service.isBranchOpenLocal(branch(true, todayDateOpeningTime()), 0, "DELIVERY"));
        // branch(false) empties today, so only the date slot can make this true.
        assertTrue(service.isBranchOpenLocal(branch(false, todayDateOpeningTime(dateSlot(0, 0, 24, 0))), 0, "DELIVERY"));
    }

    @Test
    public void slotRangeAndMinutesBeforeClose() {
        DayTimeSlot daySlot = daySlot(10, 0, 22, 10);
        // Opening is inclusive: 10:00 is in and 9:59 out; around the 22:10 close, 22:09 is in and
        // 22:11 out.
        assertTrue(service.isInRangeDayTimeSlot(time(10, 0), daySlot, "UTC"));
        assertTrue(service.isInRangeDayTimeSlot(time(22, 9), daySlot, "UTC"));
        assertFalse(service.isInRangeDayTimeSlot(time(9, 59), daySlot, "UTC"));
        assertFalse(service.isInRangeDayTimeSlot(time(22, 11), daySlot, "UTC"));
        // 15 minutes before a 22:10 close is 21:55.
        assertTrue(service.isInRangeDayTimeSlotWithMinsBeforeClose(time(21, 54), daySlot, "UTC", 15));
        // 21:56 falls after the cut-off, within the last 15 minutes.
        assertFalse(service.isInRangeDayTimeSlotWithMinsBeforeClose(time(21, 56), daySlot, "UTC", 15));
        DateTimeSlot dateSlot = dateSlot(10, 0, 22, 10);
        // Date slots follow the same rule as day slots.
        assertTrue(service.isInRangeDateTimeSlotWithMinsBeforeClose(time(21, 54), dateSlot, "UTC", 15));
        assertFalse(service.isInRangeDateTimeSlotWithMinsBeforeClose(time(21, 56), dateSlot, "UTC", 15));
    }

    @Test
    public void slotsEndingAt24AndStartingAtMidnightAreJoined() {
        DayTimeSlot lunch = daySlot(12, 0, 15, 0);
        DayTimeSlot afterMidnight = daySlot(0, 0, 2, 30);
        Collection<DayTimeSlot> joined = service.attachDayTimeSlotWithMidnightSlot(
                Arrays.asList(lunch, daySlot(22, 0, 24, 0), afterMidnight));
        // lunch stays, and 22:00-24:00 plus 0:00-2:30 become one slot, so three slots become two.
        assertEquals(2, joined.size());
        Iterator<DayTimeSlot> slots = joined.iterator();
        assertSame(lunch, slots.next());
        DayTimeSlot night = slots.next();
        // The fields are concatenated as plain ints, hence "22:0" rather than "22:00".
        assertEquals("22:0-2:30", night.getStartHour() + ":" + night.getStartMinute() + "-"
                + night.getClosingHour() + ":" + night.getClosingMinute());

        Collection<DayTimeSlot> alone = Arrays.asList(lunch, daySlot(22, 0, 24, 0));
        // Without a slot starting at midnight, the same collection object comes back unchanged.
        assertSame(alone, service.attachDayTimeSlotWithMidnightSlot(alone));

        Collection<DateTimeSlot> dateJoined = service.attachDateTimeSlotWithMidnightSlot(
                Arrays.asList(dateSlot(23, 0, 24, 0), dateSlot(0, 0, 1, 0)));
        DateTimeSlot dateNight = dateJoined.iterator().next();
        // 23:00-24:00 and 0:00-1:00 join into 23:00-1:00.
        assertEquals(1, dateJoined.size());
        assertEquals(23, dateNight.getStartHour());
        assertEquals(1, dateNight.getClosingHour());

        DayOpeningTime tomorrow = new DayOpeningTime();
        tomorrow.setDayTimeSlots(Arrays.asList(lunch, afterMidnight));
        // Returns the slot that starts at 0:00, not the first listed; null input gives null.
        assertSame(afterMidnight, service.getDayTimeSlotStartingFromMidnight(tomorrow));
        assertNull(service.getDayTimeSlotStartingFromMidnight(null));
    }

    @Test
    public void compareTimeHolderWithNowAddsLeadMinutes() {
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Two hours ahead; an hour past 23 rolls into tomorrow.
        TimeHolder inTwoHours = time(now.get(Calendar.HOUR_OF_DAY) + 2, now.get(Calendar.MINUTE));
        // The target is two hours ahead: now plus 60 minutes is still before it, now plus 180
        // minutes is after it.
        assertTrue(service.compareTimeHolderWithNow(inTwoHours, 60, "UTC"));
        assertFalse(service.compareTimeHolderWithNow(inTwoHours, 180, "UTC"));
    }
    @Test
    public void tomorrowIsTheNextDayNumberEvenWithDaysMissing() {
        // Copied into a LinkedList so days can be removed; the entries are days 1 to 7 in order.
        LinkedList<DayOpeningTime> week = new LinkedList<>(branch(true).getDayOpeningTimes());
        // Index 1 holds day 2, whose next day is 3.
        assertEquals(3, service.getTomorrowDayOpeningTime(week, week.get(1)).getDay());
        // Day 7 wraps round to day 1.
        assertEquals(1, service.getTomorrowDayOpeningTime(week, week.get(6)).getDay());
        // Closed on Sundays: Monday to Saturday listed, nothing follows Saturday.
        week.removeFirst();
        // Day 1 is gone, so the last entry, day 7, has no next day and yields null.
        assertNull(service.getTomorrowDayOpeningTime(week, week.getLast()));
    }
}
