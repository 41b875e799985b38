/*
 * Pairs a collection of PaymentMethod objects with an order type string.
 */
package com.selnenix.core.dto;

import com.selnenix.core.model.PaymentMethod;

import java.util.Collection;

public class GetPaymentMethodsByOrderTypeDTO {

    /**
     * Stores the caller's collection reference without copying, so the getter returns that same,
     * possibly null, collection.
     */
    private Collection<PaymentMethod> paymentMethods;
    private String orderType;

    public Collection<PaymentMethod> getPaymentMethods() {
        return paymentMethods;
    }

    public void setPaymentMethods(Collection<PaymentMethod> paymentMethods) {
        this.paymentMethods = paymentMethods;
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

}
