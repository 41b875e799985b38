/*
 * Carries one DeliveryZone; the getter returns the reference the setter stored, with no copy or
 * check, null until set.
 */
package com.selnenix.core.request.api.v1;

import com.selnenix.core.model.DeliveryZone;

public class UpdateDeliveryZoneRequest {

    private DeliveryZone deliveryZone;

    public DeliveryZone getDeliveryZone() {
        return deliveryZone;
    }

    public void setDeliveryZone(DeliveryZone deliveryZone) {
        this.deliveryZone = deliveryZone;
    }

}
