/*
 * Carries the data for a Stripe customer request: an email, a token, a default source, the Stripe
 * customer id string, and integer customer and payment method ids. It only stores and returns
 * these values.
 */
package com.selnenix.core.paymentgateway.request.stripe;

public class StripeCustomerRequest {

	private String email;

	private String token;

	private String defaultSource;

	/**
	 * The Stripe-side id is a String while customerID and paymentMethodID are Integers, so both
	 * kinds of identifier travel side by side.
	 */
	private String stripeCustomerID;

	private Integer customerID;

	private Integer paymentMethodID;

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getDefaultSource() {
		return defaultSource;
	}

	public void setDefaultSource(String defaultSource) {
		this.defaultSource = defaultSource;
	}

	public String getStripeCustomerID() {
		return stripeCustomerID;
	}

	public void setStripeCustomerID(String stripeCustomerID) {
		this.stripeCustomerID = stripeCustomerID;
	}

	public Integer getCustomerID() {
		return customerID;
	}

	public void setCustomerID(Integer customerID) {
		this.customerID = customerID;
	}

	public Integer getPaymentMethodID() {
		return paymentMethodID;
	}

	public void setPaymentMethodID(Integer paymentMethodID) {
		this.paymentMethodID = paymentMethodID;
	}

}
