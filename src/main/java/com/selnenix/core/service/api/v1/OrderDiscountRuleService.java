/*
 * Fetches discount rules from the backend, filtered by any of order type, branch, active flag and
 * archive flag. Each null filter is omitted from the query string. setRestTemplate must be called
 * first.
 */
package com.selnenix.core.service.api.v1;

import com.selnenix.core.rule.OrderDiscountRule;
import com.selnenix.core.util.CommonUtil;

import java.util.Arrays;
import java.util.Collection;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class OrderDiscountRuleService {
	
	private RestTemplate restTemplate;

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public Collection<OrderDiscountRule> findOrderDiscountRules(String orderType,
			Integer branchID, Integer active, Integer archive) {

		StringBuilder builder = new StringBuilder("https://api.backend-host.example/api/v1/orderdiscountrules");

		MultiValueMap<String, String> parameters = new LinkedMultiValueMap<String, String>();
		if (branchID != null) {
			parameters.add("branchID", String.valueOf(branchID));
		}

		// This key is all lower case ("ordertype"), unlike the camel-cased keys around it.
		if (orderType != null) {
			parameters.add("ordertype", orderType);
		}

		if (active != null) {
			parameters.add("active", String.valueOf(active));
		}

		if (archive != null) {
			parameters.add("archive", String.valueOf(archive));
		}

		// Keys appear in the order they were added, not in argument order: branchID=3 with
		// ordertype=DELIVERY gives ?branchID=3&ordertype=DELIVERY.
		UriComponents uri = UriComponentsBuilder.fromHttpUrl(builder.toString()).queryParams(parameters).build();

		// The returned list is a fixed-size view over the response array, and a null body makes
		// Arrays.asList throw NullPointerException.
		return Arrays.asList(this.restTemplate.getForObject(CommonUtil.getDecodeUrl(uri.toUri()),
				OrderDiscountRule[].class));
	}

}
