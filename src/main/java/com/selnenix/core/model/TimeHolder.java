/*
 * Holds an hour and minutes as plain ints, 0 by default, with no range check, so values such as 25
 * or 75 are kept as given.
 */
package com.selnenix.core.model;

/**
 * A time of day.
 */
public class TimeHolder {
    private int hour;
    private int minutes;

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinutes() {
        return minutes;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }
}
