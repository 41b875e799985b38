/*
 * Wraps a remote REST resource for payment methods: create, read, update and delete, plus a paged
 * lookup by branch and order type. All calls go through the injected RestTemplate, which
 * setRestTemplate must supply first. Each method appends path segments to the fixed base URL.
 */
package com.selnenix.core.service;

import com.selnenix.core.model.PaymentMethod;
import com.selnenix.core.request.DataTablesRequest;
import com.selnenix.core.response.json.DataTablesResponse;

import org.springframework.web.client.RestTemplate;

public class PaymentMethodService {

	private RestTemplate restTemplate;

	private final String PAYMENTMETHOD_SERVICE_URL = "https://api.backend.example/rest/paymentmethod";

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public PaymentMethod findById(Integer id) {
		final String paymentMethodUrl = PAYMENTMETHOD_SERVICE_URL + "/" + id;
		return restTemplate.getForObject(paymentMethodUrl, PaymentMethod.class);
	}

	public PaymentMethod insert(PaymentMethod paymentMethod) {
		final String paymentMethodUrl = PAYMENTMETHOD_SERVICE_URL;
		return restTemplate.postForObject(paymentMethodUrl, paymentMethod, PaymentMethod.class);
	}

	public PaymentMethod update(PaymentMethod paymentMethod) {
		// Update is a POST to the fixed ".../paymentmethod/update" path, not a PUT to a URL that
		// holds the id.
		final String paymentMethodUrl = PAYMENTMETHOD_SERVICE_URL + "/" + "update";
		return restTemplate.postForObject(paymentMethodUrl, paymentMethod, PaymentMethod.class);
	}

	public boolean delete(Integer id) {
		final String paymentMethodUrl = PAYMENTMETHOD_SERVICE_URL + "/" + "delete" + "/" + id;
		// Deletion is a GET to ".../paymentmethod/delete/{id}"; an empty reply body throws
		// NullPointerException at booleanValue.
		return restTemplate.getForObject(paymentMethodUrl, Boolean.class).booleanValue();
	}

	@SuppressWarnings("rawtypes")
	public DataTablesResponse<PaymentMethod> findPaymentMedhodsByBranchIdAndOrderType(Integer branchId, String orderType, DataTablesRequest request) {
		// The raw DataTablesResponse class carries no row type, so the rows are not declared to
		// the converter as PaymentMethod.
		final String paymentMethodUrl = PAYMENTMETHOD_SERVICE_URL + "/" + "branch" + "/" + branchId + "/" + "ordertype" + "/" + orderType;
		return restTemplate.postForObject(paymentMethodUrl, request, DataTablesResponse.class);
	}
}
