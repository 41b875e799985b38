/*
 * Fetches the Website record for a server name by posting the name as the raw request body;
 * setRestTemplate must be called first.
 */
package com.selnenix.core.service;

import com.selnenix.core.model.Website;

import org.springframework.web.client.RestTemplate;

public class WebsiteService {
	private RestTemplate restTemplate;

	public WebsiteService(){}

	// setter
	public void setRestTemplate(RestTemplate restTemplate){
		this.restTemplate = restTemplate;
	}

	public Website getWebsite(String serverName) {
		String url = "https://v1s-api.backend.example/rest/website/servername";
		Website website = (Website) restTemplate.postForObject(url, serverName, Website.class);
		return website;
	}
	
}
