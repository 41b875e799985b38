/*
 * Wraps one StripeUser, the link from a customer id to a Stripe customer id, as its only field.
 */
package com.selnenix.core.request.api.v1;

import com.selnenix.core.paymentgateway.StripeUser;

public class CreateStripeUserRequest {

    private StripeUser stripeUser;

    public StripeUser getStripeUser() {
        return stripeUser;
    }

    public void setStripeUser(StripeUser stripeUser) {
        this.stripeUser = stripeUser;
    }

}
