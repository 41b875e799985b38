/*
 * Reads and records discount-rule transactions on the backend. The finder sends an optional rule
 * ID and customer ID as query parameters and returns the matching array as a list. The creator
 * wraps one transaction in a request object, POSTs it, and returns what the server sends back.
 * Both share the RestTemplate set by setRestTemplate.
 */
package com.selnenix.core.service.api.v1;

import com.selnenix.core.request.api.v1.CreateOrderDiscountRuleTransactionRequest;
import com.selnenix.core.rule.transaction.OrderDiscountRuleTransaction;
import com.selnenix.core.util.CommonUtil;

import java.util.Arrays;
import java.util.Collection;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class OrderDiscountRuleTransactionService {
	
	private RestTemplate restTemplate;

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public Collection<OrderDiscountRuleTransaction> findOrderDiscountRuleTransactions(Integer orderDiscountRuleID,
			Integer customerID) throws Exception {

		StringBuilder builder = new StringBuilder(
				"https://api.backend-host.example/api/v1/orderdiscountruletransactions");

		// Each null filter is skipped, so with both arguments null the request carries no query
		// string.
		MultiValueMap<String, String> parameters = new LinkedMultiValueMap<String, String>();
		if (orderDiscountRuleID != null) {
			parameters.add("orderDiscountRuleID", String.valueOf(orderDiscountRuleID));
		}

		if (customerID != null) {
			parameters.add("customerID", String.valueOf(customerID));
		}

		// For example, orderDiscountRuleID=7 and customerID=12 produce
		// ?orderDiscountRuleID=7&customerID=12, in that order.
		UriComponents uri = UriComponentsBuilder.fromHttpUrl(builder.toString()).queryParams(parameters).build();

		// The list is fixed-size and backed by the response array; a null body throws
		// NullPointerException inside Arrays.asList.
		return Arrays.asList(this.restTemplate.getForObject(CommonUtil.getDecodeUrl(uri.toUri()),
				OrderDiscountRuleTransaction[].class));
	}

	public OrderDiscountRuleTransaction createOrderDiscountRuleTransaction(
			OrderDiscountRuleTransaction orderDiscountRuleTransaction) throws Exception {

		StringBuilder builder = new StringBuilder(
				"https://api.backend-host.example/api/v1/orderdiscountruletransactions");

		CreateOrderDiscountRuleTransactionRequest createOrderDiscountRuleTransactionRequest = new CreateOrderDiscountRuleTransactionRequest();
		createOrderDiscountRuleTransactionRequest.setOrderDiscountRuleTransaction(orderDiscountRuleTransaction);

		// The result is the server's deserialised reply, a different instance from the argument
		// passed in.
		return this.restTemplate.postForObject(builder.toString(),
				createOrderDiscountRuleTransactionRequest, OrderDiscountRuleTransaction.class);
	}

}
