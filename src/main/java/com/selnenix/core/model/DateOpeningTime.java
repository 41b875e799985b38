/*
 * Ties a specific date and an order type to a collection of time slots. The date stays a string,
 * and nothing here parses it or checks that the slots are ordered or non-overlapping.
 */
package com.selnenix.core.model;

import java.util.Collection;

/**
 * Opening hours of one specific date, overriding the weekday hours.
 */
public class DateOpeningTime extends Persistable {
    private String specificDate;
    private String orderType;
    private Collection<DateTimeSlot> dateTimeSlots;

    public String getSpecificDate() {
        return specificDate;
    }

    public void setSpecificDate(String specificDate) {
        this.specificDate = specificDate;
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public Collection<DateTimeSlot> getDateTimeSlots() {
        return dateTimeSlots;
    }

    public void setDateTimeSlots(Collection<DateTimeSlot> dateTimeSlots) {
        this.dateTimeSlots = dateTimeSlots;
    }
}
