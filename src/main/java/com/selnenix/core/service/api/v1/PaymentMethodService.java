/*
 * Client for the remote payment-methods resource, covering lookup by ID, a filtered list query,
 * create, update and delete. Create POSTs a request wrapper and reads back the stored method.
 * Update sends a wrapper through a PUT exchange so that it can also return the response body. The
 * list query builds its query string from whichever filters carry text. setRestTemplate must be
 * called before any request.
 */
package com.selnenix.core.service.api.v1;

import com.selnenix.core.model.PaymentMethod;
import com.selnenix.core.request.api.v1.CreatePaymentMethodRequest;
import com.selnenix.core.request.api.v1.UpdatePaymentMethodRequest;
import com.selnenix.core.util.CommonUtil;

import java.util.Arrays;
import java.util.Collection;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class PaymentMethodService {

	private RestTemplate restTemplate;

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public PaymentMethod findPaymentMethodByID(Integer paymentMethodID) {
		// A null ID is concatenated into the path as the text "null".
		StringBuilder builder = new StringBuilder("https://api.backend-host.example/api/v1/paymentmethods/" + paymentMethodID);

		return this.restTemplate.getForObject(builder.toString(), PaymentMethod.class);
	}

	public Collection<PaymentMethod> findPaymentMethods(Integer branchID, String channel, String orderType,
			String paymentType) throws Exception {

		StringBuilder builder = new StringBuilder("https://api.backend-host.example/api/v1/paymentmethods");

		MultiValueMap<String, String> parameters = new LinkedMultiValueMap<String, String>();
		if (branchID != null) {
			parameters.add("branchID", String.valueOf(branchID));
		}

		// hasText drops null, empty and whitespace-only strings, so a channel of "  " is omitted;
		// branchID uses a plain null check instead.
		if (StringUtils.hasText(channel)) {
			parameters.add("channel", channel);
		}

		if (StringUtils.hasText(orderType)) {
			parameters.add("orderType", orderType);
		}

		if (StringUtils.hasText(paymentType)) {
			parameters.add("paymentType", paymentType);
		}

		// With branchID=2, channel "WEB" and the other filters blank, the URL becomes
		// .../paymentmethods?branchID=2&channel=WEB.
		UriComponents uri = UriComponentsBuilder.fromHttpUrl(builder.toString()).queryParams(parameters).build();

		// Arrays.asList gives a fixed-size list backed by the response array, and it throws
		// NullPointerException if the body is null.
		return Arrays
				.asList(this.restTemplate.getForObject(CommonUtil.getDecodeUrl(uri.toUri()), PaymentMethod[].class));
	}

	public PaymentMethod createPaymentMethod(PaymentMethod paymentMethod) {

		StringBuilder builder = new StringBuilder("https://api.backend-host.example/api/v1/paymentmethods");

		CreatePaymentMethodRequest createPaymentMethodRequest = new CreatePaymentMethodRequest();
		createPaymentMethodRequest.setPaymentMethod(paymentMethod);

		return this.restTemplate.postForObject(builder.toString(), createPaymentMethodRequest, PaymentMethod.class);
	}

	public PaymentMethod updatePaymentMethod(PaymentMethod paymentMethod) {

		StringBuilder builder = new StringBuilder("https://api.backend-host.example/api/v1/paymentmethods");

		UpdatePaymentMethodRequest updatePaymentMethodRequest = new UpdatePaymentMethodRequest();
		updatePaymentMethodRequest.setPaymentMethod(paymentMethod);

		HttpEntity<UpdatePaymentMethodRequest> requestEntity = new HttpEntity<>(updatePaymentMethodRequest);

		// exchange with PUT is used because RestTemplate.put returns nothing. response.getBody()
		// may still be null if the server sends no body.
		ResponseEntity<PaymentMethod> response = this.restTemplate.exchange(builder.toString(), HttpMethod.PUT,
				requestEntity, PaymentMethod.class);

		return response.getBody();
	}

	public void deletePaymentMethodByID(Integer paymentMethodID) {

		StringBuilder builder = new StringBuilder("https://api.backend-host.example/api/v1/paymentmethods/" + paymentMethodID);

		this.restTemplate.delete(builder.toString());
	}

}
