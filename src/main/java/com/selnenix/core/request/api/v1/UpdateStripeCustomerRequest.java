/*
 * Carries one StripeCustomerRequest from the payment gateway package. The reference is stored and
 * returned as given and is null until set.
 */
package com.selnenix.core.request.api.v1;

import com.selnenix.core.paymentgateway.request.stripe.StripeCustomerRequest;

public class UpdateStripeCustomerRequest {

    private StripeCustomerRequest stripeCustomerRequest;

    public StripeCustomerRequest getStripeCustomerRequest() {
        return stripeCustomerRequest;
    }

    public void setStripeCustomerRequest(StripeCustomerRequest stripeCustomerRequest) {
        this.stripeCustomerRequest = stripeCustomerRequest;
    }

}
