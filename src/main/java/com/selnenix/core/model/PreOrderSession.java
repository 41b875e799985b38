/*
 * One pre-order day, given as a day label and a date string, with the time slots offered on it;
 * both strings are stored as given and never parsed.
 */
package com.selnenix.core.model;

import java.util.Collection;

public class PreOrderSession extends Persistable {
    private String day;
    private String date;
    /**
     * Slots compare by id through Persistable, so a slot with a null id equals only itself.
     */
    private Collection<PreOrderTimeSlot> preOrderTimeSlots;

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public Collection<PreOrderTimeSlot> getPreOrderTimeSlots() {
        return preOrderTimeSlots;
    }

    public void setPreOrderTimeSlots(Collection<PreOrderTimeSlot> preOrderTimeSlots) {
        this.preOrderTimeSlots = preOrderTimeSlots;
    }
}
