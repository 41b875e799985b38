/*
 * Wraps one PaymentMethod as its only field, nesting it under a single property; the field is null
 * until set.
 */
package com.selnenix.core.request.api.v1;

import com.selnenix.core.model.PaymentMethod;

public class CreatePaymentMethodRequest {

    private PaymentMethod paymentMethod;

    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(PaymentMethod paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

}
