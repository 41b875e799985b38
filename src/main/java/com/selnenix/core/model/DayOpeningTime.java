/*
 * Ties a weekday and an order type to a collection of time slots. The day is an unchecked int, so
 * an unset one is 0, which matches no Calendar weekday, since those run from SUNDAY as 1 to
 * SATURDAY as 7.
 */
package com.selnenix.core.model;

import java.util.Collection;

/**
 * Opening hours of one weekday; day is a Calendar.DAY_OF_WEEK value.
 */
public class DayOpeningTime extends Persistable {
    private int day;
    private String orderType;
    private Collection<DayTimeSlot> dayTimeSlots;

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public Collection<DayTimeSlot> getDayTimeSlots() {
        return dayTimeSlots;
    }

    public void setDayTimeSlots(Collection<DayTimeSlot> dayTimeSlots) {
        this.dayTimeSlots = dayTimeSlots;
    }
}
