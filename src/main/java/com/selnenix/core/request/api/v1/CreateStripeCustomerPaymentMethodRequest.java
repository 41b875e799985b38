/*
 * Holds one StripeCustomerPaymentMethodRequest in a mutable bean. The field starts null and stays
 * so until the setter is called, and the getter hands back whatever reference was last stored.
 */
package com.selnenix.core.request.api.v1;

import com.selnenix.core.paymentgateway.request.stripe.StripeCustomerPaymentMethodRequest;

public class CreateStripeCustomerPaymentMethodRequest {
	
	private StripeCustomerPaymentMethodRequest stripeCustomerPaymentMethodRequest;

	public StripeCustomerPaymentMethodRequest getStripeCustomerPaymentMethodRequest() {
		return stripeCustomerPaymentMethodRequest;
	}

	public void setStripeCustomerPaymentMethodRequest(StripeCustomerPaymentMethodRequest stripeCustomerPaymentMethodRequest) {
		this.stripeCustomerPaymentMethodRequest = stripeCustomerPaymentMethodRequest;
	}

}
