/*
 * Pairs a payment method id with a StripePaymentIntentRequest in a mutable bean. Both fields start
 * null until set, and nothing here checks that either is present or that the two agree.
 */
package com.selnenix.core.request.api.v1;

import com.selnenix.core.paymentgateway.request.stripe.StripePaymentIntentRequest;

public class CreateStripePaymentIntentRequest {
	
	/**
	 * Boxed Integer, so an id that was never set reads back as null rather than zero.
	 */
	private Integer paymentMethodId;
	private StripePaymentIntentRequest stripePaymentIntentRequest;
	
	public Integer getPaymentMethodId() {
		return paymentMethodId;
	}
	public void setPaymentMethodId(Integer paymentMethodId) {
		this.paymentMethodId = paymentMethodId;
	}
	public StripePaymentIntentRequest getStripePaymentIntentRequest() {
		return stripePaymentIntentRequest;
	}
	public void setStripePaymentIntentRequest(StripePaymentIntentRequest stripePaymentIntentRequest) {
		this.stripePaymentIntentRequest = stripePaymentIntentRequest;
	}
	
	
}
