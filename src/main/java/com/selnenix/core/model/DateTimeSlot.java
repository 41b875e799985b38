/*
 * Holds one opening interval of a specific date as separate hour and minute integers for its start
 * and close, with no range checks on any of them.
 */
package com.selnenix.core.model;

public class DateTimeSlot extends Persistable {
    /**
     * As primitives, unset values read as 0, so a fresh slot spans 0:00 to 0:00.
     */
    private int startHour;
    private int startMinute;
    private int closingHour;
    private int closingMinute;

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
}
