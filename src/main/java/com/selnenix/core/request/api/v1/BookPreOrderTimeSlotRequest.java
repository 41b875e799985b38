/*
 * Asks to book one pre-order time slot for a customer, giving the customer id and the slot object.
 */
package com.selnenix.core.request.api.v1;

import com.selnenix.core.model.PreOrderTimeSlot;

public class BookPreOrderTimeSlotRequest {

    private Integer customerId;
    /**
     * The whole slot object is sent, so its id and time label travel together.
     */
    private PreOrderTimeSlot preOrderTimeSlot;

    public Integer getCustomerId() {
        return customerId;
    }

    public void setCustomerId(Integer customerId) {
        this.customerId = customerId;
    }

    public PreOrderTimeSlot getPreOrderTimeSlot() {
        return preOrderTimeSlot;
    }

    public void setPreOrderTimeSlot(PreOrderTimeSlot preOrderTimeSlot) {
        this.preOrderTimeSlot = preOrderTimeSlot;
    }

}
