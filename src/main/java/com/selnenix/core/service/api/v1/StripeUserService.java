/*
 * Reads and creates Stripe user records through the backend's stripeuser resource, using a
 * RestTemplate that setRestTemplate must supply before either call.
 */
package com.selnenix.core.service.api.v1;

import com.selnenix.core.paymentgateway.StripeUser;
import com.selnenix.core.request.api.v1.CreateStripeUserRequest;

import org.springframework.web.client.RestTemplate;

public class StripeUserService {
	private RestTemplate restTemplate;
	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public StripeUser findStripeUserByCustomerID(Integer customerID) throws Exception {
		String url = "https://rest.backend.example/api/v1/stripeuser/"+customerID;
		return restTemplate.getForObject(url, StripeUser.class);
	}

	public StripeUser createStripeUser(StripeUser stripeUser) throws Exception {
		CreateStripeUserRequest request = new CreateStripeUserRequest();
		// The StripeUser is wrapped in a create request, which is the object posted; the reply is
		// decoded as the stored StripeUser.
		request.setStripeUser(stripeUser);
		String url = "https://rest.backend.example/api/v1/stripeuser";
		return restTemplate.postForObject(url, request, StripeUser.class);
	}
}
