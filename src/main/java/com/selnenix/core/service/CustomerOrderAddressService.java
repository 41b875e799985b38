/*
 * Reads and creates the address attached to a customer order over HTTP through an injected
 * RestTemplate that must be set before either call. The lookup is keyed by customer order id, and
 * the insert POSTs the whole address and returns the server's copy.
 */
package com.selnenix.core.service;

import com.selnenix.core.model.CustomerOrderAddress;

import org.springframework.web.client.RestTemplate;

public class CustomerOrderAddressService {
	
	private RestTemplate restTemplate;

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public CustomerOrderAddress findByCustomerOrderId(Integer customerOrderId) {
		StringBuilder url = new StringBuilder();
		url.append("https://api.food-platform.example");
		url.append("/rest/customerorderaddress/customerorder/");
		// Order 31 gives /rest/customerorderaddress/customerorder/31, so one address object is
		// expected per order.
		url.append(customerOrderId);		
		return restTemplate.getForObject(url.toString(), CustomerOrderAddress.class);
	}
	
	public CustomerOrderAddress insert(CustomerOrderAddress customerOrderAddress) {
		StringBuilder url = new StringBuilder();
		url.append("https://api.food-platform.example");
		url.append("/rest/customerorderaddress");
		return restTemplate.postForObject(url.toString(), customerOrderAddress, CustomerOrderAddress.class);
	}		
}
