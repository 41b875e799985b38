/*
 * Carries the inputs for a Stripe payment intent: amount, description, date, Stripe customer and
 * payment method ids, a customer order id, and integer payment method and customer ids. No field
 * is validated.
 */
package com.selnenix.core.paymentgateway.request.stripe;

public class StripePaymentIntentRequest {



	/**
	 * Amount and date are kept as Strings, so any parsing or formatting of them happens where the
	 * request is built or read.
	 */
	private String amount;

	private String description;

	private String date;

	private Integer paymentMethodID;

	private String stripeCustomerID;

	private String stripePaymentMethod;

	/**
	 * Unlike the Integer customerID and paymentMethodID, the customer order id is held as a
	 * String.
	 */
	private String customerOrderID;

	private Integer customerID;

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public Integer getPaymentMethodID() {
		return paymentMethodID;
	}

	public void setPaymentMethodID(Integer paymentMethodID) {
		this.paymentMethodID = paymentMethodID;
	}

	public String getStripeCustomerID() {
		return stripeCustomerID;
	}

	public void setStripeCustomerID(String stripeCustomerID) {
		this.stripeCustomerID = stripeCustomerID;
	}

	public String getStripePaymentMethod() {
		return stripePaymentMethod;
	}

	public void setStripePaymentMethod(String stripePaymentMethod) {
		this.stripePaymentMethod = stripePaymentMethod;
	}

	public String getCustomerOrderID() {
		return customerOrderID;
	}

	public void setCustomerOrderID(String customerOrderID) {
		this.customerOrderID = customerOrderID;
	}

	public Integer getCustomerID() {
		return customerID;
	}

	public void setCustomerID(Integer customerID) {
		this.customerID = customerID;
	}

}
