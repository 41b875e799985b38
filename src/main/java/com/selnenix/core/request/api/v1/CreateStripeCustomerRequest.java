/*
 * Wraps one StripeCustomerRequest as its only field, so the request body nests that object under a
 * single property; the field is null until set.
 */
package com.selnenix.core.request.api.v1;

import com.selnenix.core.paymentgateway.request.stripe.StripeCustomerRequest;

public class CreateStripeCustomerRequest {

    private StripeCustomerRequest stripeCustomerRequest;

    public StripeCustomerRequest getStripeCustomerRequest() {
        return stripeCustomerRequest;
    }

    public void setStripeCustomerRequest(StripeCustomerRequest stripeCustomerRequest) {
        this.stripeCustomerRequest = stripeCustomerRequest;
    }

}
