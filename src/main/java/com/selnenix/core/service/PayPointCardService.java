/*
 * Posts PayPoint card steps (card validation, 3-D Secure authorisation and the authorisation
 * check) to a backend under one base URL through the injected RestTemplate, which must be set
 * first. The first two methods return the backend's reply as a raw string.
 */
package com.selnenix.core.service;

import com.selnenix.core.paymentgateway.request.PayPointIsAuthorisedRequest;
import com.selnenix.core.paymentgateway.request.PayPointThreeDSecureAuthorisationRequest;
import com.selnenix.core.paymentgateway.request.PayPointValidateCardRequest;

import org.springframework.web.client.RestTemplate;

public class PayPointCardService {

	private RestTemplate restTemplate;
	
	private final String PAYPOINT_SERVICE_URL = "https://api.backend.example/rest/paypoint";

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public String validateCard(PayPointValidateCardRequest request) {
		final String payPointUrl = PAYPOINT_SERVICE_URL + "/" + "validatecard";
		return restTemplate.postForObject(payPointUrl, request, String.class);
	}

	public String threeDSecureAuthorisationRequest(PayPointThreeDSecureAuthorisationRequest request) {
		final String payPointUrl = PAYPOINT_SERVICE_URL + "/" + "threedsecureauthorisation";
		return restTemplate.postForObject(payPointUrl, request, String.class);
	}

	public boolean isAuthorised(PayPointIsAuthorisedRequest request) {
		final String payPointUrl = PAYPOINT_SERVICE_URL + "/" + "isauthorised";
		// An empty reply body makes booleanValue throw NullPointerException rather than return
		// false.
		return restTemplate.postForObject(payPointUrl, request, Boolean.class).booleanValue();
	}

}
