/*
 * Writes and clears the locale links of a company over HTTP through an injected RestTemplate that
 * must be set before use. Insert POSTs one CompanyLocale and returns the server's copy. Delete
 * removes by company id, not by locale record, and reports success as a boolean.
 */
package com.selnenix.core.service;

import com.selnenix.core.model.CompanyLocale;

import org.springframework.web.client.RestTemplate;

public class CompanyLocaleService {
	
	private RestTemplate restTemplate;

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}
	
	public CompanyLocale insert(CompanyLocale companyLocale) {
		StringBuilder url = new StringBuilder();
		url.append("https://api.food-platform.example");
		url.append("/rest/companylocale");
		return restTemplate.postForObject(url.toString(), companyLocale, CompanyLocale.class);
	}
	
	public boolean deleteCompanyLocaleByCompanyId(Integer companyId) {
		StringBuilder url = new StringBuilder();
		url.append("https://api.food-platform.example");
		url.append("/rest/companylocale/delete/company/");
		url.append(companyId);
		// Unboxing the Boolean reply means a null response throws a NullPointerException instead
		// of returning false.
		return restTemplate.getForObject(url.toString(), Boolean.class);
	}
}
