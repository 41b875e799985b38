/*
 * Sends a branch and a customer order to a remote rule endpoint that applies promo code discounts,
 * through the injected RestTemplate, which setRestTemplate must supply first.
 */
package com.selnenix.core.service;

import com.selnenix.core.dto.CalculatePromoCodeDiscountsDTO;
import com.selnenix.core.model.Branch;
import com.selnenix.core.model.CustomerOrder;

import org.springframework.web.client.RestTemplate;

public class PromoCodeDiscountRuleService {

	private RestTemplate restTemplate;

	private final String PROMOCODEDISCOUNT_RULE_SERVICE_URL = "https://api.backend.example/rest/promocodediscount-rule";

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public CustomerOrder calculatePromoCodeDiscounts (Branch branch, CustomerOrder customerOrder) {
		
		CalculatePromoCodeDiscountsDTO calculatePromoCodeDiscountsDTO = new CalculatePromoCodeDiscountsDTO(); 
		calculatePromoCodeDiscountsDTO.setBranch(branch);
		calculatePromoCodeDiscountsDTO.setCustomerOrder(customerOrder);
		
		final String promoCodeDiscountRuleUrl = PROMOCODEDISCOUNT_RULE_SERVICE_URL + "/" + "calculate-promocode-discount";
		// The reply is deserialized into a new CustomerOrder, so the argument keeps its old values
		// and callers must use the returned order.
		return restTemplate.postForObject(promoCodeDiscountRuleUrl, calculatePromoCodeDiscountsDTO, CustomerOrder.class);
	}
}
