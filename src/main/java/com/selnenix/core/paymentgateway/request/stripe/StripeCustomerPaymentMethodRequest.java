/*
 * Carries a Stripe payment method id string together with the integer payment method id it is
 * paired with, as a plain value holder with no behaviour.
 */
package com.selnenix.core.paymentgateway.request.stripe;

public class StripeCustomerPaymentMethodRequest {

	private String stripePaymentMethodID;

	private Integer paymentMethodID;

	public String getStripePaymentMethodID() {
		return stripePaymentMethodID;
	}

	public void setStripePaymentMethodID(String stripePaymentMethodID) {
		this.stripePaymentMethodID = stripePaymentMethodID;
	}

	public Integer getPaymentMethodID() {
		return paymentMethodID;
	}

	public void setPaymentMethodID(Integer paymentMethodID) {
		this.paymentMethodID = paymentMethodID;
	}

}
