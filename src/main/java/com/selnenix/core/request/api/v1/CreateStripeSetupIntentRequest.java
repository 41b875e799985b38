/*
 * Names, by Integer id, the payment method for which a Stripe setup intent is wanted; the id is
 * null until set.
 */
package com.selnenix.core.request.api.v1;

public class CreateStripeSetupIntentRequest {

    private Integer paymentMethodId;

    public Integer getPaymentMethodId() {
        return paymentMethodId;
    }

    public void setPaymentMethodId(Integer paymentMethodId) {
        this.paymentMethodId = paymentMethodId;
    }

}
