/*
 * Maps a local customer id to a Stripe customer id; equality and hashing follow the inherited
 * Persistable id, not these fields.
 */
package com.selnenix.core.paymentgateway;

import com.selnenix.core.model.Persistable;

/**
 * Links a customer to their Stripe customer id.
 */
public class StripeUser extends Persistable {
    /**
     * The local id is an Integer and the Stripe id a String, because Stripe customer ids are text.
     */
    private Integer customerId;
    private String stripeCustomerId;

    public Integer getCustomerId() {
        return customerId;
    }

    public void setCustomerId(Integer customerId) {
        this.customerId = customerId;
    }

    public String getStripeCustomerId() {
        return stripeCustomerId;
    }

    public void setStripeCustomerId(String stripeCustomerId) {
        this.stripeCustomerId = stripeCustomerId;
    }
}
