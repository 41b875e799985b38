/*
 * Holds one weekly opening interval as start and closing hour and minute integers, plus the id of
 * its owning weekday entry, all unchecked.
 */
package com.selnenix.core.model;

/**
 * closingHour 24 means midnight.
 */
public class DayTimeSlot extends Persistable {
    private int startHour;
    private int startMinute;
    /**
     * Unlike startHour, this can hold 24, so a slot running from 18:30 to midnight is stored as
     * closingHour 24 and closingMinute 0 rather than 0 and 0.
     */
    private int closingHour;
    private int closingMinute;
    /**
     * An Integer, so it is null until set, unlike the four int fields, which default to 0.
     */
    private Integer dayOpeningTimeId;

    public int getStartHour() {
        return startHour;
    }

    public void setStartHour(int startHour) {
        this.startHour = startHour;
    }

    public int getStartMinute() {
        return startMinute;
    }

    public void setStartMinute(int startMinute) {
        this.startMinute = startMinute;
    }

    public int getClosingHour() {
        return closingHour;
    }

    public void setClosingHour(int closingHour) {
        this.closingHour = closingHour;
    }

    public int getClosingMinute() {
        return closingMinute;
    }

    public void setClosingMinute(int closingMinute) {
        this.closingMinute = closingMinute;
    }

    public Integer getDayOpeningTimeId() {
        return dayOpeningTimeId;
    }

    public void setDayOpeningTimeId(Integer dayOpeningTimeId) {
        this.dayOpeningTimeId = dayOpeningTimeId;
    }
}
