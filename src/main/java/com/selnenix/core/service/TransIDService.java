/*
 * Posts a store id as the raw request body to the backend and returns the new transaction id text
 * it replies with; setRestTemplate must be called first.
 */
package com.selnenix.core.service;

import org.springframework.web.client.RestTemplate;

public class TransIDService {

	private RestTemplate restTemplate;

	public TransIDService(){}

	// setter
	public void setRestTemplate(RestTemplate restTemplate){
		this.restTemplate = restTemplate;
	}
	
	public String insertNewTransaction(String storeId) throws Exception {
		String url = "https://v1s-api.backend.example/rest/transid/new/old";
		String result = (String) restTemplate.postForObject(url, storeId, String.class);
		return result;
	}

}
