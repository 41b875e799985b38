/*
 * Decides whether a branch accepts orders of a given type right now, either by asking a remote
 * endpoint or by evaluating the branch's own schedules locally. Schedules come as dated entries
 * and weekday entries, each holding slots with a start and closing hour and minute, and both are
 * first filtered by order type. For today, a dated entry takes precedence over the weekday one.
 * Every time test builds Calendars on the current date in a named zone and relies on lenient
 * rollover, so 24:00 becomes the next midnight and minute arithmetic spills into hours. Further
 * helpers find tomorrow's entries, merge slots across midnight and compare two order types'
 * weekday schedules.
 */
package com.selnenix.core.service;

import com.selnenix.core.dto.IsBranchOpenDTO;
import com.selnenix.core.model.Branch;
import com.selnenix.core.model.DateOpeningTime;
import com.selnenix.core.model.DateTimeSlot;
import com.selnenix.core.model.DayOpeningTime;
import com.selnenix.core.model.DayTimeSlot;
import com.selnenix.core.model.TimeHolder;
import com.selnenix.core.util.DateUtil;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Collection;
import java.util.LinkedList;
import java.util.TimeZone;

import org.springframework.web.client.RestTemplate;

public class OpeningTimeService {

	/**
	 * Used only by isBranchOpen; it stays null until setRestTemplate is called, so that method
	 * needs the setter to have run first.
	 */
	private RestTemplate restTemplate;

	public void setRestTemplate(final RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	/**
	 * Sends the branch, interval and order type together as one DTO to the remote opening-time
	 * endpoint and returns its Boolean answer; no local schedule is consulted here, unlike
	 * isBranchOpenLocal.
	 */
	public boolean isBranchOpen(final Branch branch, final int interval, final String orderType) throws Exception {
		final IsBranchOpenDTO dto = new IsBranchOpenDTO();
		dto.setBranch(branch);
		dto.setInterval(interval);
		dto.setOrderType(orderType);
		return restTemplate.postForObject("https://api.foodorders.example/rest/openingtime/isbranchopen", dto,
				Boolean.class);
	}

	/**
	 * Local counterpart of isBranchOpen: filters both schedule kinds by order type, picks today's
	 * entries in the branch's time zone, and tests whether some slot is open now and stays open
	 * for interval more minutes.
	 */
	public boolean isBranchOpenLocal(final Branch branch, final int interval, final String orderType) {
		final String timeZone = branch.getTimeZone();
		final LinkedList<DateOpeningTime> dateOpeningTimes = new LinkedList<DateOpeningTime>(getDateOpeningTimesByOrderType(branch, orderType));
		// The copy gives the LinkedList type that getTomorrowDayOpeningTime declares for its
		// parameter.
		final LinkedList<DayOpeningTime> dayOpeningTimes = new LinkedList<DayOpeningTime>(getDayOpeningTimesByOrderType(branch, orderType));
		DateOpeningTime todaydateOpeningTime = null;
		DayOpeningTime todayDayOpeningTime = null;
		// With no entries for this order type the today lookups are skipped and the matching
		// variable stays null.
		if(!dateOpeningTimes.isEmpty()) {
			todaydateOpeningTime = getTodayDateOpeningTime(dateOpeningTimes, timeZone);
		}
		if(!dayOpeningTimes.isEmpty()) {
			todayDayOpeningTime = getOpeningDayTimeToCheck(dayOpeningTimes, timeZone);
		}
		if(!dateOpeningTimes.isEmpty()) {
			getTomorrowDateOpeningTime(dateOpeningTimes, timeZone);
		}
		if(todayDayOpeningTime != null) {
			getTomorrowDayOpeningTime(dayOpeningTimes, todayDayOpeningTime);
		}
		// A dated entry for today wins outright: when one exists its slots alone decide, and the
		// weekday schedule is not consulted even if none of those slots is open.
		if(todaydateOpeningTime != null) {
			if(checkDateOpeningTime(todaydateOpeningTime, interval, timeZone)) {
				return true;
			}
		} else {
			// Check DayOpeningTime
			if(todayDayOpeningTime != null) {
				// Reached only when no dated entry matches today; e.g. a Tuesday slot 11:00–22:00
				// with interval 30 at a local 21:20 gives true, because 21:50 is not after 22:00.
				if(checkDayOpeningTime(todayDayOpeningTime, interval, branch)) {
					return true;
				}
			}
		}
		// Also the result when the order type has no schedule at all, since both today variables
		// then stay null.
		return false;
	}

	/**
	 * True when the holder's hour and minute fall within the slot, both ends included, with all
	 * three placed on today's date in the given zone; a closing of 24:00 rolls to the next
	 * midnight, so such a slot reaches the end of the day.
	 */
	public boolean isInRangeDayTimeSlot(final TimeHolder timeHolder, final DayTimeSlot dayTimeSlot,
			final String timeZone) {
		final TimeZone tz = TimeZone.getTimeZone(timeZone);
		final Calendar currentDateTime = Calendar.getInstance(tz);
		final int year = currentDateTime.get(Calendar.YEAR);
		final int month = currentDateTime.get(Calendar.MONTH);
		final int date = currentDateTime.get(Calendar.DATE);
		final Calendar startTime = Calendar.getInstance(tz);
		final Calendar endTime = Calendar.getInstance(tz);
		final Calendar timeHolderCalendar = Calendar.getInstance(tz);
		startTime.set(year, month, date, dayTimeSlot.getStartHour(), dayTimeSlot.getStartMinute());
		endTime.set(year, month, date, dayTimeSlot.getClosingHour(), dayTimeSlot.getClosingMinute());
		timeHolderCalendar.set(year, month, date, timeHolder.getHour(), timeHolder.getMinutes());
		// Calendar.compareTo yields -1, 0 or 1, so "!= 1" reads as "not later than".
		return (startTime.compareTo(timeHolderCalendar) != 1) && (timeHolderCalendar.compareTo(endTime) != 1);
	}

	/**
	 * Same inclusive check, but the slot's end is pulled earlier by minsBeforeClose minutes.
	 */
	public boolean isInRangeDayTimeSlotWithMinsBeforeClose(final TimeHolder timeHolder,
			final DayTimeSlot dayTimeSlot, final String timeZone, final int minsBeforeClose) {
		final TimeZone tz = TimeZone.getTimeZone(timeZone);
		final Calendar currentDateTime = Calendar.getInstance(tz);
		final int year = currentDateTime.get(Calendar.YEAR);
		final int month = currentDateTime.get(Calendar.MONTH);
		final int date = currentDateTime.get(Calendar.DATE);
		final Calendar startTime = Calendar.getInstance(tz);
		final Calendar endTime = Calendar.getInstance(tz);
		final Calendar timeHolderCalendar = Calendar.getInstance(tz);
		startTime.set(year, month, date, dayTimeSlot.getStartHour(), dayTimeSlot.getStartMinute());
		// The lenient Calendar lets the minute go negative and borrows from the hour: closing
		// 22:00 with minsBeforeClose 15 sets minute -15, giving 21:45.
		endTime.set(year, month, date, dayTimeSlot.getClosingHour(), dayTimeSlot.getClosingMinute() - minsBeforeClose);
		timeHolderCalendar.set(year, month, date, timeHolder.getHour(), timeHolder.getMinutes());
		return (startTime.compareTo(timeHolderCalendar) != 1) && (timeHolderCalendar.compareTo(endTime) != 1);
	}

	/**
	 * Same inclusive test as isInRangeDayTimeSlot for a slot of a dated entry; only the slot's
	 * hours and minutes are used, placed on today's date.
	 */
	public boolean isInRangeDateTimeSlot(final TimeHolder timeHolder, final DateTimeSlot dateTimeSlot,
			final String timeZone) {
		final TimeZone tz = TimeZone.getTimeZone(timeZone);
		final Calendar currentDateTime = Calendar.getInstance(tz);
		final int year = currentDateTime.get(Calendar.YEAR);
		final int month = currentDateTime.get(Calendar.MONTH);
		final int date = currentDateTime.get(Calendar.DATE);
		final Calendar startTime = Calendar.getInstance(tz);
		final Calendar endTime = Calendar.getInstance(tz);
		final Calendar timeHolderCalendar = Calendar.getInstance(tz);
		startTime.set(year, month, date, dateTimeSlot.getStartHour(), dateTimeSlot.getStartMinute());
		endTime.set(year, month, date, dateTimeSlot.getClosingHour(), dateTimeSlot.getClosingMinute());
		timeHolderCalendar.set(year, month, date, timeHolder.getHour(), timeHolder.getMinutes());
		return (startTime.compareTo(timeHolderCalendar) != 1) && (timeHolderCalendar.compareTo(endTime) != 1);
	}

	/**
	 * Dated-slot version of the minsBeforeClose check; e.g. slot 18:00–23:30 with 20 minutes ends
	 * at 23:10, so a holder at 23:15 is out of range.
	 */
	public boolean isInRangeDateTimeSlotWithMinsBeforeClose(final TimeHolder timeHolder,
			final DateTimeSlot dateTimeSlot, final String timeZone, final int minsBeforeClose) {

		final TimeZone tz = TimeZone.getTimeZone(timeZone);
		final Calendar currentDateTime = Calendar.getInstance(tz);
		final int year = currentDateTime.get(Calendar.YEAR);
		final int month = currentDateTime.get(Calendar.MONTH);
		final int date = currentDateTime.get(Calendar.DATE);
		final Calendar startTime = Calendar.getInstance(tz);
		final Calendar endTime = Calendar.getInstance(tz);
		final Calendar timeHolderCalendar = Calendar.getInstance(tz);
		startTime.set(year, month, date, dateTimeSlot.getStartHour(), dateTimeSlot.getStartMinute());
		endTime.set(year, month, date, dateTimeSlot.getClosingHour(), dateTimeSlot.getClosingMinute() - minsBeforeClose);
		timeHolderCalendar.set(year, month, date, timeHolder.getHour(), timeHolder.getMinutes());
		return (startTime.compareTo(timeHolderCalendar) != 1) && (timeHolderCalendar.compareTo(endTime) != 1);
	}

	/**
	 * True when the current time plus minutes is no later than the holder's time today: at 18:10
	 * with minutes 30 the limit is 18:40, so a holder at 19:00 passes and one at 18:30 fails.
	 */
	public boolean compareTimeHolderWithNow(final TimeHolder timeHolder, final int minutes, final String timeZone) {
		final TimeZone tz = TimeZone.getTimeZone(timeZone);
		final Calendar currentDateTime = Calendar.getInstance(tz);
		final int year = currentDateTime.get(Calendar.YEAR);
		final int month = currentDateTime.get(Calendar.MONTH);
		final int date = currentDateTime.get(Calendar.DATE);
		final int hour = currentDateTime.get(Calendar.HOUR_OF_DAY);
		final int minute = currentDateTime.get(Calendar.MINUTE);
		final Calendar timeHolderCalendar = Calendar.getInstance(tz);
		final Calendar currentDateTimeAhead = Calendar.getInstance(tz);
		timeHolderCalendar.set(year, month, date, timeHolder.getHour(), timeHolder.getMinutes());
		// minute + minutes may exceed 59; it rolls into the hour, and past midnight into the next
		// day.
		currentDateTimeAhead.set(year, month, date, hour, minute + minutes);
		return currentDateTimeAhead.compareTo(timeHolderCalendar) != 1;
	}

	/**
	 * Same test with the holder placed on tomorrow's date, so it passes unless now plus minutes
	 * already reaches past that time tomorrow.
	 */
	public boolean compareTomorrowTimeHolderWithNow(final TimeHolder timeHolder, final int minutes,
			final String timeZone) {
		final TimeZone tz = TimeZone.getTimeZone(timeZone);
		final Calendar currentDateTime = Calendar.getInstance(tz);
		final int year = currentDateTime.get(Calendar.YEAR);
		final int month = currentDateTime.get(Calendar.MONTH);
		final int date = currentDateTime.get(Calendar.DATE);
		final int hour = currentDateTime.get(Calendar.HOUR_OF_DAY);
		final int minute = currentDateTime.get(Calendar.MINUTE);
		final Calendar timeHolderCalendar = Calendar.getInstance(tz);
		final Calendar currentDateTimeAhead = Calendar.getInstance(tz);
		// date + 1 rolls over month and year ends under the lenient Calendar, e.g. 31 January
		// becomes 1 February.
		timeHolderCalendar.set(year, month, date + 1, timeHolder.getHour(), timeHolder.getMinutes());
		currentDateTimeAhead.set(year, month, date, hour, minute + minutes);
		return currentDateTimeAhead.compareTo(timeHolderCalendar) != 1;
	}

	/**
	 * True once the local time in the given zone is past 06:00 today, judged by hour and minute;
	 * before six it returns false.
	 */
	public boolean afterSixInTheMorning(final String timeZone) {
		final TimeZone tz = TimeZone.getTimeZone(timeZone);
		final Calendar currentDateTime = Calendar.getInstance(tz);
		final int year = currentDateTime.get(Calendar.YEAR);
		final int month = currentDateTime.get(Calendar.MONTH);
		final int date = currentDateTime.get(Calendar.DATE);
		final int hour = currentDateTime.get(Calendar.HOUR_OF_DAY);
		final int minute = currentDateTime.get(Calendar.MINUTE);
		final Calendar sixInTheMorning = Calendar.getInstance(tz);
		sixInTheMorning.set(year, month, date, 6, 0);
		currentDateTime.set(year, month, date, hour, minute);
		return currentDateTime.compareTo(sixInTheMorning) == 1;
	}

	/**
	 * Finds the weekday entry matching today's DAY_OF_WEEK in the zone (Sunday 1 through Saturday
	 * 7); the loop does not stop early, so with several entries for one day the last is returned,
	 * and null when none matches.
	 */
	public DayOpeningTime getTodayDayOpeningTime(final Collection<DayOpeningTime> dayOpeningTimes,
			final String timeZone) throws ParseException {
		final TimeZone tz = TimeZone.getTimeZone(timeZone);
		final Calendar calendar = Calendar.getInstance(tz);
		final int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		DayOpeningTime result = null;
		for(final DayOpeningTime dayOpeningTime : dayOpeningTimes) {
			if(dayOpeningTime.getDay() == dayOfWeek) {
				result = dayOpeningTime;
			}
		}
		return result;
	}

	public DayOpeningTime getTomorrowDayOpeningTime(final LinkedList<DayOpeningTime> dayOpeningTimes,
			final DayOpeningTime todayDayOpeningTime) {
		// The entry of the next day number (Saturday, 7, is followed by Sunday, 1), or null.
		for(final DayOpeningTime dayOpeningTime : dayOpeningTimes) {
			if(dayOpeningTime.getDay() == todayDayOpeningTime.getDay() % 7 + 1) {
				return dayOpeningTime;
			}
		}
		return null;
	}

	/**
	 * Returns the first slot that starts exactly at 00:00; a null entry or no such slot gives
	 * null.
	 */
	public DayTimeSlot getDayTimeSlotStartingFromMidnight(final DayOpeningTime tomorrowDayOpeningTime) {
		if(tomorrowDayOpeningTime == null) {
			return null;
		}
		for(final DayTimeSlot dayTimeSlot : tomorrowDayOpeningTime.getDayTimeSlots()) {
			if(dayTimeSlot.getStartHour() == 0 && dayTimeSlot.getStartMinute() == 0) {
				return dayTimeSlot;
			}
		}
		return null;
	}

	/**
	 * Dated counterpart of getDayTimeSlotStartingFromMidnight with the same first-match and null
	 * rules.
	 */
	public DateTimeSlot getDateTimeSlotStartingFromMidnight(final DateOpeningTime tomorrowDateOpeningTime) {
		if(tomorrowDateOpeningTime == null) {
			return null;
		}
		for(final DateTimeSlot dateTimeSlot : tomorrowDateOpeningTime.getDateTimeSlots()) {
			if(dateTimeSlot.getStartHour() == 0 && dateTimeSlot.getStartMinute() == 0) {
				return dateTimeSlot;
			}
		}
		return null;
	}

	/**
	 * Joins a slot ending at 24:00 with one starting at 00:00 into a single slot: 22:00–24:00 plus
	 * 00:00–02:00 become 22:00–02:00, appended after the other slots in their original order.
	 */
	public Collection<DayTimeSlot> attachDayTimeSlotWithMidnightSlot(final Collection<DayTimeSlot> dayTimeSlots) {

		final Collection<DayTimeSlot> result = new LinkedList<DayTimeSlot>();

		final DayTimeSlot midnightSlot = new DayTimeSlot();

		boolean hasEndSlotAt24h = false;
		boolean hasStartSlotAtMidnight = false;

		for(final DayTimeSlot dayTimeSlot : dayTimeSlots) {
			// The 24:00 test comes first, so a 00:00–24:00 slot counts only as the ending half;
			// with several slots ending at 24:00 the last one's start is kept.
			if(dayTimeSlot.getClosingHour() == 24 && dayTimeSlot.getClosingMinute() == 0) {
				hasEndSlotAt24h = true;
				midnightSlot.setStartHour(dayTimeSlot.getStartHour());
				midnightSlot.setStartMinute(dayTimeSlot.getStartMinute());
			} else {
				if(dayTimeSlot.getStartHour() == 0 && dayTimeSlot.getStartMinute() == 0) {
					hasStartSlotAtMidnight = true;
					midnightSlot.setClosingHour(dayTimeSlot.getClosingHour());
					midnightSlot.setClosingMinute(dayTimeSlot.getClosingMinute());
				} else {
					result.add(dayTimeSlot);
				}
			}
		}

		// Unless both halves were found, the input collection itself is returned unchanged and the
		// partly filled midnightSlot is dropped.
		if(hasEndSlotAt24h && hasStartSlotAtMidnight) {
			result.add(midnightSlot);
			return result;
		} else {
			return dayTimeSlots;
		}
	}

	/**
	 * Dated counterpart with the same merge, ordering and fallback rules.
	 */
	public Collection<DateTimeSlot> attachDateTimeSlotWithMidnightSlot(final Collection<DateTimeSlot> dateTimeSlots) {

		final Collection<DateTimeSlot> result = new LinkedList<DateTimeSlot>();

		final DateTimeSlot midnightSlot = new DateTimeSlot();

		boolean hasEndSlotAt24h = false;
		boolean hasStartSlotAtMidnight = false;

		for(final DateTimeSlot dateTimeSlot : dateTimeSlots) {
			if(dateTimeSlot.getClosingHour() == 24 && dateTimeSlot.getClosingMinute() == 0) {
				hasEndSlotAt24h = true;
				midnightSlot.setStartHour(dateTimeSlot.getStartHour());
				midnightSlot.setStartMinute(dateTimeSlot.getStartMinute());
			} else {
				if(dateTimeSlot.getStartHour() == 0 && dateTimeSlot.getStartMinute() == 0) {
					hasStartSlotAtMidnight = true;
					midnightSlot.setClosingHour(dateTimeSlot.getClosingHour());
					midnightSlot.setClosingMinute(dateTimeSlot.getClosingMinute());
				} else {
					result.add(dateTimeSlot);
				}
			}
		}
		if(hasEndSlotAt24h && hasStartSlotAtMidnight) {
			result.add(midnightSlot);
			return result;
		} else {
			return dateTimeSlots;
		}
	}

	/**
	 * Keeps the branch's dated entries whose order type equals orderType, in branch order; equals
	 * is called on each entry's value, so entries need a non-null order type.
	 */
	public Collection<DateOpeningTime> getDateOpeningTimesByOrderType(final Branch branch, final String orderType) {
		final Collection<DateOpeningTime> result = new LinkedList<DateOpeningTime>();

		for(final DateOpeningTime dateOpeningTime : branch.getDateOpeningTimes()) {
			if(dateOpeningTime.getOrderType().equals(orderType)) {
				result.add(dateOpeningTime);
			}
		}
		return result;
	}

	/**
	 * Returns the first dated entry that DateUtil reports as today (offset 0) in the zone, or
	 * null; an entry whose date fails to parse is printed and skipped, so later entries are still
	 * tried.
	 */
	public DateOpeningTime getTodayDateOpeningTime(final Collection<DateOpeningTime> dateOpeningTimes,
			final String timeZone) {
		for(final DateOpeningTime dateOpeningTime : dateOpeningTimes) {
			try {
				if(DateUtil.isSameDayMonthYear(dateOpeningTime.getSpecificDate(), 0, timeZone)) {
					return dateOpeningTime;
				}
			} catch(final ParseException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Same search with offset 1 in place of 0, with the same skip-on-parse-failure rule.
	 */
	public DateOpeningTime getTomorrowDateOpeningTime(final Collection<DateOpeningTime> dateOpeningTimes,
			final String timeZone) {
		for(final DateOpeningTime dateOpeningTime : dateOpeningTimes) {
			try {
				if(DateUtil.isSameDayMonthYear(dateOpeningTime.getSpecificDate(), 1, timeZone)) {
					return dateOpeningTime;
				}
			} catch(final ParseException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Returns the first entry that DateUtil judges to be the day after todayDateOpeningTime; here
	 * a ParseException reaches the caller instead of being printed.
	 */
	public DateOpeningTime getNextDayDateOpeningTime(final Collection<DateOpeningTime> dateOpeningTimes,
			final DateOpeningTime todayDateOpeningTime, final String timeZone) throws ParseException {
		for(final DateOpeningTime dateOpeningTime : dateOpeningTimes) {
			if(DateUtil.isNextDayDateOpeningTime(todayDateOpeningTime, dateOpeningTime, timeZone)) {
				return dateOpeningTime;
			}
		}
		return null;
	}

	/**
	 * Weekday counterpart of getDateOpeningTimesByOrderType with the same ordering and non-null
	 * order type rule.
	 */
	public Collection<DayOpeningTime> getDayOpeningTimesByOrderType(final Branch branch, final String orderType) {
		final Collection<DayOpeningTime> result = new LinkedList<DayOpeningTime>();
		for(final DayOpeningTime dayOpeningTime : branch.getDayOpeningTimes()) {
			if(dayOpeningTime.getOrderType().equals(orderType)) {
				result.add(dayOpeningTime);
			}
		}
		return result;
	}

	/**
	 * Compares the weekday schedules of two order types: the sizes must match, and each pair of
	 * entries with the same day must hold equal slot sets.
	 */
	public boolean equalDayOpeningTimes(final Branch branch, final String orderType, final String comparedOrderType) {
		final Collection<DayOpeningTime> orderDayOpeningTimes = getDayOpeningTimesByOrderType(branch, orderType);
		final Collection<DayOpeningTime> comparedDayOpeningTimes = getDayOpeningTimesByOrderType(branch,
				comparedOrderType);
		if(orderDayOpeningTimes.size() != comparedDayOpeningTimes.size()) {
			return false;
		}
		boolean allAreEqual = true;
		for(final DayOpeningTime orderDayOpeningTime : orderDayOpeningTimes) {
			for(final DayOpeningTime comparedDayOpeningTime : comparedDayOpeningTimes) {
				// Days present on only one side are never compared: {Mon, Tue} against {Mon, Wed}
				// with equal Monday slots returns true.
				if(orderDayOpeningTime.getDay() == comparedDayOpeningTime.getDay()) {
					if(!equalDayTimeSlots(orderDayOpeningTime, comparedDayOpeningTime)) {
						allAreEqual = false;
						// break leaves only the inner loop; the outer loop goes on, but
						// allAreEqual can no longer become true again.
						break;
					}
				}
			}
		}
		return allAreEqual;
	}

	/**
	 * Used by isBranchOpenLocal; it returns the first entry for today's weekday, whereas
	 * getTodayDayOpeningTime returns the last.
	 */
	private DayOpeningTime getOpeningDayTimeToCheck(final Collection<DayOpeningTime> dayOpeningTimes,
			final String timeZone) {
		for(final DayOpeningTime dayOpeningTime : dayOpeningTimes) {
			final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
			if(dayOpeningTime.getDay() == calendar.get(Calendar.DAY_OF_WEEK)) {
				return dayOpeningTime;
			}
		}
		return null;
	}

	/**
	 * True as soon as one slot passes isOpen; an entry without slots gives false.
	 */
	private boolean checkDayOpeningTime(final DayOpeningTime dayOpeningTime, final int interval, final Branch branch) {
		for(final DayTimeSlot dayTimeSlot : dayOpeningTime.getDayTimeSlots()) {
			if(isOpen(dayTimeSlot, interval, branch)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same any-slot rule for a dated entry, with the zone passed directly instead of through the
	 * branch.
	 */
	private boolean checkDateOpeningTime(final DateOpeningTime dateOpeningTime, final int interval,
			final String timeZone) {
		for(final DateTimeSlot dateTimeSlot : dateOpeningTime.getDateTimeSlots()) {
			if(isOpen(dateTimeSlot, interval, timeZone)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Inclusive test of the current minute against a weekday slot in the branch's zone; it gives
	 * the same answer as isOpen with an interval of zero.
	 */
	private boolean isNowBetweenDayTimeSlot(final DayTimeSlot dayTimeSlot, final Branch branch) {
		final TimeZone tz = TimeZone.getTimeZone(branch.getTimeZone());
		final Calendar currentDateTime = Calendar.getInstance(tz);
		final int year = currentDateTime.get(Calendar.YEAR);
		final int month = currentDateTime.get(Calendar.MONTH);
		final int date = currentDateTime.get(Calendar.DATE);
		final int hour = currentDateTime.get(Calendar.HOUR_OF_DAY);
		final int minute = currentDateTime.get(Calendar.MINUTE);
		final Calendar startTime = Calendar.getInstance(tz);
		final Calendar endTime = Calendar.getInstance(tz);
		final Calendar currentCalendar = Calendar.getInstance(tz);
		startTime.set(year, month, date, dayTimeSlot.getStartHour(), dayTimeSlot.getStartMinute());
		endTime.set(year, month, date, dayTimeSlot.getClosingHour(), dayTimeSlot.getClosingMinute());
		currentCalendar.set(year, month, date, hour, minute);
		return startTime.compareTo(currentCalendar) != 1 && currentCalendar.compareTo(endTime) != 1;
	}

	/**
	 * Dated counterpart of isNowBetweenDayTimeSlot.
	 */
	private boolean isNowBetweenDateTimeSlot(final DateTimeSlot dateTimeSlot, final Branch branch) {
		final TimeZone tz = TimeZone.getTimeZone(branch.getTimeZone());
		final Calendar currentDateTime = Calendar.getInstance(tz);
		final int year = currentDateTime.get(Calendar.YEAR);
		final int month = currentDateTime.get(Calendar.MONTH);
		final int date = currentDateTime.get(Calendar.DATE);
		final int hour = currentDateTime.get(Calendar.HOUR_OF_DAY);
		final int minute = currentDateTime.get(Calendar.MINUTE);
		final Calendar startTime = Calendar.getInstance(tz);
		final Calendar endTime = Calendar.getInstance(tz);
		final Calendar currentCalendar = Calendar.getInstance(tz);
		startTime.set(year, month, date, dateTimeSlot.getStartHour(), dateTimeSlot.getStartMinute());
		endTime.set(year, month, date, dateTimeSlot.getClosingHour(), dateTimeSlot.getClosingMinute());
		currentCalendar.set(year, month, date, hour, minute);
		return startTime.compareTo(currentCalendar) != 1 && currentCalendar.compareTo(endTime) != 1;
	}

	/**
	 * Open means the slot has started and is still open interval minutes from now: for 11:00–22:00
	 * with interval 30, 21:40 fails because 22:10 is after 22:00, and 10:59 fails because the slot
	 * has not started.
	 */
	private boolean isOpen(final DayTimeSlot dayTimeSlot, final int interval, final Branch branch) {
		final TimeZone tz = TimeZone.getTimeZone(branch.getTimeZone());
		final Calendar currentDateTime = Calendar.getInstance(tz);
		final int year = currentDateTime.get(Calendar.YEAR);
		final int month = currentDateTime.get(Calendar.MONTH);
		final int date = currentDateTime.get(Calendar.DATE);
		final int hour = currentDateTime.get(Calendar.HOUR_OF_DAY);
		final int minute = currentDateTime.get(Calendar.MINUTE);
		final Calendar startTime = Calendar.getInstance(tz);
		final Calendar endTime = Calendar.getInstance(tz);
		final Calendar currentCalendar = Calendar.getInstance(tz);
		final Calendar currentIntervalCalendar = Calendar.getInstance(tz);
		startTime.set(year, month, date, dayTimeSlot.getStartHour(), dayTimeSlot.getStartMinute());
		endTime.set(year, month, date, dayTimeSlot.getClosingHour(), dayTimeSlot.getClosingMinute());
		currentCalendar.set(year, month, date, hour, minute);
		// The interval is added to the minute field and rolls into hours as needed, e.g. 21:50
		// plus 20 becomes 22:10.
		currentIntervalCalendar.set(year, month, date, hour, minute + interval);
		return startTime.compareTo(currentCalendar) != 1 && currentIntervalCalendar.compareTo(endTime) != 1;
	}

	/**
	 * Same rule for a dated slot, using the given zone name instead of the branch's.
	 */
	private boolean isOpen(final DateTimeSlot dateTimeSlot, final int interval, final String timeZone) {
		final TimeZone tz = TimeZone.getTimeZone(timeZone);
		final Calendar currentDateTime = Calendar.getInstance(tz);
		final int year = currentDateTime.get(Calendar.YEAR);
		final int month = currentDateTime.get(Calendar.MONTH);
		final int date = currentDateTime.get(Calendar.DATE);
		final int hour = currentDateTime.get(Calendar.HOUR_OF_DAY);
		final int minute = currentDateTime.get(Calendar.MINUTE);
		final Calendar startTime = Calendar.getInstance(tz);
		final Calendar endTime = Calendar.getInstance(tz);
		final Calendar currentCalendar = Calendar.getInstance(tz);
		final Calendar currentIntervalCalendar = Calendar.getInstance(tz);
		startTime.set(year, month, date, dateTimeSlot.getStartHour(), dateTimeSlot.getStartMinute());
		endTime.set(year, month, date, dateTimeSlot.getClosingHour(), dateTimeSlot.getClosingMinute());
		currentCalendar.set(year, month, date, hour, minute);
		currentIntervalCalendar.set(year, month, date, hour, minute + interval);
		return startTime.compareTo(currentCalendar) != 1 && currentIntervalCalendar.compareTo(endTime) != 1;
	}

	/**
	 * True when now plus minutes is no later than the slot's closing placed on tomorrow's date,
	 * e.g. closing 02:00, now 23:30 and minutes 45 give 00:15 tomorrow, which passes; the slot's
	 * start is not looked at.
	 */
	private boolean compareTomorrowDayTimeSlotWithNow(final DayTimeSlot dayTimeSlot, final int minutes,
			final String timeZone) {
		final TimeZone tz = TimeZone.getTimeZone(timeZone);
		final Calendar currentDateTime = Calendar.getInstance(tz);
		final int year = currentDateTime.get(Calendar.YEAR);
		final int month = currentDateTime.get(Calendar.MONTH);
		final int date = currentDateTime.get(Calendar.DATE);
		final int hour = currentDateTime.get(Calendar.HOUR_OF_DAY);
		final int minute = currentDateTime.get(Calendar.MINUTE);
		final Calendar endTime = Calendar.getInstance(tz);
		final Calendar currentDateTimeAhead = Calendar.getInstance(tz);
		endTime.set(year, month, date + 1, dayTimeSlot.getClosingHour(), dayTimeSlot.getClosingMinute());
		currentDateTimeAhead.set(year, month, date, hour, minute + minutes);
		return currentDateTimeAhead.compareTo(endTime) != 1;
	}

	/**
	 * Dated counterpart with the same placement of the closing time on tomorrow.
	 */
	private boolean compareTomorrowDateTimeSlotWithNow(final DateTimeSlot dateTimeSlot, final int minutes,
			final String timeZone) {
		final TimeZone tz = TimeZone.getTimeZone(timeZone);
		final Calendar currentDateTime = Calendar.getInstance(tz);
		final int year = currentDateTime.get(Calendar.YEAR);
		final int month = currentDateTime.get(Calendar.MONTH);
		final int date = currentDateTime.get(Calendar.DATE);
		final int hour = currentDateTime.get(Calendar.HOUR_OF_DAY);
		final int minute = currentDateTime.get(Calendar.MINUTE);
		final Calendar endTime = Calendar.getInstance(tz);
		final Calendar currentDateTimeAhead = Calendar.getInstance(tz);
		endTime.set(year, month, date + 1, dateTimeSlot.getClosingHour(), dateTimeSlot.getClosingMinute());
		currentDateTimeAhead.set(year, month, date, hour, minute + minutes);
		return currentDateTimeAhead.compareTo(endTime) != 1;
	}

	/**
	 * Returns the first slot of the entry that closes at exactly 24:00, or null for a null entry
	 * or when none is found.
	 */
	private DayTimeSlot getDayTimeSlotEndingAtMidnight(final DayOpeningTime dayOpeningTime) {
		if(dayOpeningTime == null) {
			return null;
		}
		for(final DayTimeSlot dayTimeSlot : dayOpeningTime.getDayTimeSlots()) {
			if(dayTimeSlot.getClosingHour() == 24 && dayTimeSlot.getClosingMinute() == 0) {
				return dayTimeSlot;
			}
		}
		return null;
	}

	/**
	 * Dated counterpart with the same rules.
	 */
	private DateTimeSlot getDateTimeSlotEndingAtMidnight(final DateOpeningTime dateOpeningTime) {
		if(dateOpeningTime == null) {
			return null;
		}
		for(final DateTimeSlot dateTimeSlot : dateOpeningTime.getDateTimeSlots()) {
			if(dateTimeSlot.getClosingHour() == 24 && dateTimeSlot.getClosingMinute() == 0) {
				return dateTimeSlot;
			}
		}
		return null;
	}

	/**
	 * Equal when both entries have the same number of slots and every slot of the first has a slot
	 * with identical times in the second; matching is not one-to-one, so {A, A} equals {A, B}.
	 */
	private boolean equalDayTimeSlots(final DayOpeningTime orderDayOpeningTime,
			final DayOpeningTime comparedDayOpeningTime) {
		if(orderDayOpeningTime.getDayTimeSlots().size() != comparedDayOpeningTime.getDayTimeSlots().size()) {
			return false;
		}
		boolean allAreEqual = true;
		for(final DayTimeSlot orderDayTimeSlot : orderDayOpeningTime.getDayTimeSlots()) {
			if(!equalDayTimeSlot(orderDayTimeSlot, comparedDayOpeningTime.getDayTimeSlots())) {
				allAreEqual = false;
			}
		}
		return allAreEqual;
	}

	/**
	 * Linear search; true on the first slot whose four time values all match.
	 */
	private boolean equalDayTimeSlot(final DayTimeSlot orderDayTimeSlot,
			final Collection<DayTimeSlot> comparedDayTimeSlots) {
		for(final DayTimeSlot comparedDayTimeSlot : comparedDayTimeSlots) {
			if(hasSameHourAndMinute(orderDayTimeSlot, comparedDayTimeSlot)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only start hour, start minute, closing hour and closing minute take part in the comparison.
	 */
	private boolean
			hasSameHourAndMinute(final DayTimeSlot orderDayTimeSlot, final DayTimeSlot comparedDayTimeSlot) {
		return orderDayTimeSlot.getStartHour() == comparedDayTimeSlot.getStartHour() &&
				orderDayTimeSlot.getStartMinute() == comparedDayTimeSlot
						.getStartMinute() &&
				orderDayTimeSlot.getClosingHour() == comparedDayTimeSlot.getClosingHour() &&
				orderDayTimeSlot.getClosingMinute() == comparedDayTimeSlot.getClosingMinute();
	}

}
