/*
 * Wraps one DeliveryZone as its only field, nesting it under a single property; the field is null
 * until set.
 */
package com.selnenix.core.request.api.v1;

import com.selnenix.core.model.DeliveryZone;

public class CreateDeliveryZoneRequest {

    private DeliveryZone deliveryZone;

    public DeliveryZone getDeliveryZone() {
        return deliveryZone;
    }

    public void setDeliveryZone(DeliveryZone deliveryZone) {
        this.deliveryZone = deliveryZone;
    }

}
