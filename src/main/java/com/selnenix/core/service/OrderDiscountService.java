/*
 * Wraps a remote REST resource for order discount rules in blocking RestTemplate calls. Each
 * method builds a URL under the fixed base and returns the deserialized reply. setRestTemplate
 * must run before any other method, because every call goes through the injected template.
 */
package com.selnenix.core.service;

import com.selnenix.core.request.DataTablesRequest;
import com.selnenix.core.response.json.DataTablesResponse;
import com.selnenix.core.rule.OrderDiscountRule;

import org.springframework.web.client.RestTemplate;

public class OrderDiscountService {

	private RestTemplate restTemplate;
	
	private final String ORDERDISCOUNT_SERVICE_URL = "https://api.backend.example/rest/orderdiscount";

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public OrderDiscountRule findById(Integer id) {
		// For id 12 the request is a GET to ".../rest/orderdiscount/12".
		final String orderDiscountUrl = ORDERDISCOUNT_SERVICE_URL + "/" + id;
		return restTemplate.getForObject(orderDiscountUrl, OrderDiscountRule.class);
	}

	public OrderDiscountRule insert(OrderDiscountRule orderdiscount) {
		final String orderDiscountUrl = ORDERDISCOUNT_SERVICE_URL;
		return restTemplate.postForObject(orderDiscountUrl, orderdiscount, OrderDiscountRule.class);
	}

	public OrderDiscountRule update(OrderDiscountRule orderdiscount) {
		final String orderDiscountUrl = ORDERDISCOUNT_SERVICE_URL + "/" + "update";
		return restTemplate.postForObject(orderDiscountUrl, orderdiscount, OrderDiscountRule.class);
	}

	public boolean delete(Integer id) {
		final String orderDiscountUrl = ORDERDISCOUNT_SERVICE_URL + "/" + "delete" + "/" + id;
		// Deletion is a GET, not an HTTP DELETE; an empty reply body makes booleanValue throw
		// NullPointerException.
		return restTemplate.getForObject(orderDiscountUrl, Boolean.class).booleanValue();
	}

	@SuppressWarnings("rawtypes")
	public DataTablesResponse<OrderDiscountRule> findOrderDiscountRulesByBranchIdAndOrderType(Integer branchId, String orderType, DataTablesRequest request) {
		// Branch 4 and order type "web" give ".../orderdiscount/branch/4/ordertype/web"; the raw
		// class passed below carries no row type, so the converter is not told the rows are
		// OrderDiscountRule.
		final String orderDiscountUrl = ORDERDISCOUNT_SERVICE_URL + "/" + "branch" + "/" + branchId + "/" + "ordertype" + "/" + orderType;
		return restTemplate.postForObject(orderDiscountUrl, request, DataTablesResponse.class);
	}
}
