/*
 * Talks to the remote v1 REST API about customer password reset tokens through the injected
 * RestTemplate, which setRestTemplate must set first. It covers lookup by token string, creation
 * for a customer id, and update by PUT. The create and update bodies are wrapper objects that the
 * RestTemplate serialises with its message converters.
 */
package com.selnenix.core.service.api.v1;

import com.selnenix.core.model.CustomerPasswordResetToken;
import com.selnenix.core.request.api.v1.CreateCustomerPasswordResetTokenRequest;
import com.selnenix.core.request.api.v1.UpdateCustomerPasswordResetTokenRequest;
import com.selnenix.core.util.CommonUtil;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class CustomerPasswordResetTokenService {

	private RestTemplate restTemplate;

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}
	
	public CustomerPasswordResetToken findCustomerPasswordResetTokenByToken(String token, Integer customerID) {		
		String customerPasswordResetTokenUrl = "https://v1s-api.shopplatform.example/api/v1/customerpasswordresettokens/" + token; 

		// customerID is optional. Token abc with customer 7 yields
		// customerpasswordresettokens/abc?customerID=7, and a null customer leaves the bare token
		// URL with no query.
		MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
		if (customerID != null) {
			params.add("customerID", String.valueOf(customerID));
		}

		UriComponents uriComponents = UriComponentsBuilder.fromHttpUrl(customerPasswordResetTokenUrl.toString()).queryParams(params).build();
		// The built URI passes through CommonUtil.getDecodeUrl before RestTemplate issues the GET
		// and maps the reply.
		CustomerPasswordResetToken customerPasswordResetToken = restTemplate.getForObject(CommonUtil.getDecodeUrl(uriComponents.toUri()), CustomerPasswordResetToken.class);
		return customerPasswordResetToken;
	}

	public CustomerPasswordResetToken createCustomerPasswordResetToken(Integer customerID) throws Exception {
		CreateCustomerPasswordResetTokenRequest request = new CreateCustomerPasswordResetTokenRequest();
		// Only the customer id is sent. Every other field of the returned object comes from the
		// reply body.
		request.setCustomerId(customerID);
		CustomerPasswordResetToken customerPasswordResetToken = restTemplate.postForObject("https://v1s-api.shopplatform.example/api/v1/customerpasswordresettokens", request ,CustomerPasswordResetToken.class);
		return customerPasswordResetToken;
	}

	public CustomerPasswordResetToken updateCustomerPasswordResetToken(CustomerPasswordResetToken customerPasswordResetToken) {
		UpdateCustomerPasswordResetTokenRequest request = new UpdateCustomerPasswordResetTokenRequest();
		request.setCustomerPasswordResetToken(customerPasswordResetToken);
		HttpEntity<UpdateCustomerPasswordResetTokenRequest> httpEntity = new HttpEntity<UpdateCustomerPasswordResetTokenRequest>(request);
		// exchange is used instead of put so that the updated token in the response body can be
		// returned. The whole object travels in the body rather than in the URL.
		ResponseEntity<CustomerPasswordResetToken> response = restTemplate.exchange("https://v1s-api.shopplatform.example/api/v1/customerpasswordresettokens", HttpMethod.PUT, httpEntity, CustomerPasswordResetToken.class);
		return response.getBody();
	}
}
