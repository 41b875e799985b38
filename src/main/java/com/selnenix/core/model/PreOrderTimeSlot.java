package com.selnenix.core.model;

/**
 * A null id means the slot needs no booking.
 */
public class PreOrderTimeSlot extends Persistable {
    /**
     * Free text; no time format is checked here.
     */
    private String timeSlot;

    public String getTimeSlot() {
        return timeSlot;
    }

    public void setTimeSlot(String timeSlot) {
        this.timeSlot = timeSlot;
    }
}
