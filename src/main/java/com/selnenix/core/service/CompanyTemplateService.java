/*
 * Client for company templates over HTTP through an injected RestTemplate that must be set first.
 * Templates are read by id or by company id plus template name. They are written by POST to a base
 * or /update path and removed by a GET that returns a boolean.
 */
package com.selnenix.core.service;

import com.selnenix.core.model.CompanyTemplate;

import org.springframework.web.client.RestTemplate;

public class CompanyTemplateService {
	
	private RestTemplate restTemplate;

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public CompanyTemplate findById(Integer id) {
		StringBuilder url = new StringBuilder();
		url.append("https://api.food-platform.example");
		// Id 4 gives /rest/companytemplate/4; the trailing slash in the base path separates it
		// from the id.
		url.append("/rest/companytemplate/");
		url.append(id);
		
		return restTemplate.getForObject(url.toString(), CompanyTemplate.class);
	}
	
	public CompanyTemplate findCompanyTemplateByCompanyIdAndName(Integer companyId, String templateName) {
		StringBuilder url = new StringBuilder();
		url.append("https://api.food-platform.example");
		url.append("/rest/companytemplate/company/");
		url.append(companyId);		
		// The template name is the POST body rather than part of the URL, so the company id is the
		// only path segment and the name needs no escaping.
		return restTemplate.postForObject(url.toString(), templateName, CompanyTemplate.class);
	}
	
	public CompanyTemplate insert(CompanyTemplate companyTemplate) {
		StringBuilder url = new StringBuilder();
		url.append("https://api.food-platform.example");
		url.append("/rest/companytemplate");
		return restTemplate.postForObject(url.toString(), companyTemplate, CompanyTemplate.class);
	}		
	
	public CompanyTemplate update(CompanyTemplate companyTemplate) {
		StringBuilder url = new StringBuilder();
		url.append("https://api.food-platform.example");
		url.append("/rest/companytemplate/update");
		return restTemplate.postForObject(url.toString(), companyTemplate, CompanyTemplate.class);
	}
	
	public boolean delete(Integer id) {
		StringBuilder url = new StringBuilder();
		url.append("https://api.food-platform.example");
		url.append("/rest/companytemplate/delete/");
		url.append(id);
		// The Boolean reply is unboxed on return, so a null body throws a NullPointerException.
		return restTemplate.getForObject(url.toString(), Boolean.class);
	}
}
