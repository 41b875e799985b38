/*
 * Wraps one PayPalChargeRequest as its only field, so the charge travels as a nested object; the
 * field is null until set.
 */
package com.selnenix.core.paymentgateway.request.paypal;

public class NewPayPalChargeRequest {

    private PayPalChargeRequest payPalChargeRequest;

    public PayPalChargeRequest getPayPalChargeRequest() {
        return payPalChargeRequest;
    }

    public void setPayPalChargeRequest(PayPalChargeRequest payPalChargeRequest) {
        this.payPalChargeRequest = payPalChargeRequest;
    }

}
