/*
 * Sends a branch and a customer order together in one DTO to a remote discount calculation
 * endpoint and returns the order from the response; setRestTemplate must be called first.
 */
package com.selnenix.core.service;

import com.selnenix.core.dto.CalculateDiscountsDTO;
import com.selnenix.core.model.Branch;
import com.selnenix.core.model.CustomerOrder;

import org.springframework.web.client.RestTemplate;

public class OrderDiscountRuleService {

	private RestTemplate restTemplate;

	public void setRestTemplate(final RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public CustomerOrder calculateDiscounts(final Branch branch, final CustomerOrder customerOrder) {
		final String uri = "https://api.foodorders.example/rest/orderdiscount-rule/calculate-discounts";
		final CalculateDiscountsDTO dto = new CalculateDiscountsDTO();
		dto.setBranch(branch);
		dto.setCustomerOrder(customerOrder);
		// The returned order is read from the response body, separate from the customerOrder
		// passed in.
		return restTemplate.postForObject(uri, dto, CustomerOrder.class);
	}

}
