/*
 * Client for company records over HTTP through an injected RestTemplate that must be set before
 * any call. Single reads go by id or by website id. Writes POST the company, with update on its
 * own path, and delete GETs a boolean. There are two findAll overloads: a plain GET of every
 * company as an array, and a POST of a DataTablesRequest for one page.
 */
package com.selnenix.core.service;

import com.selnenix.core.model.Company;
import com.selnenix.core.request.DataTablesRequest;
import com.selnenix.core.response.json.DataTablesResponse;

import java.util.Arrays;
import java.util.Collection;

import org.springframework.web.client.RestTemplate;

public class CompanyService {
	
	private RestTemplate restTemplate;

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}	
	
	public Company findById(Integer id) throws Exception {
		StringBuilder url = new StringBuilder("https://api.food-platform.example");
		// Only this lookup uses the /api/v1/companies path; the rest of the class targets
		// /rest/company.
		url.append("/api/v1/companies/");
		url.append(id);
		
		return restTemplate.getForObject(url.toString(), Company.class);
		
	}
	
	public Company findCompanyByWebsiteId(Integer websiteId) {
		StringBuilder url = new StringBuilder();
		url.append("https://api.food-platform.example");
		url.append("/rest/company/website/");
		// Website 12 gives /rest/company/website/12, so a single Company is expected per website.
		url.append(websiteId);
		
		return restTemplate.getForObject(url.toString(), Company.class);
	}
	
	public Company insert(Company company) {
		StringBuilder url = new StringBuilder();
		url.append("https://api.food-platform.example");
		url.append("/rest/company");
		return restTemplate.postForObject(url.toString(), company, Company.class);
	}
	
	public Company update(Company company) {
		StringBuilder url = new StringBuilder();
		url.append("https://api.food-platform.example");
		url.append("/rest/company/update");
		return restTemplate.postForObject(url.toString(), company, Company.class);
	}
	
	public boolean delete(Integer id) {
		StringBuilder url = new StringBuilder();
		url.append("https://api.food-platform.example");
		url.append("/rest/company/delete/");
		url.append(id);
		// The boolean return unboxes the reply, so a null response throws a NullPointerException.
		return restTemplate.getForObject(url.toString(), Boolean.class);
	}
	
	public Collection<Company> findAll() {
		StringBuilder url = new StringBuilder("https://api.food-platform.example");
		// Same URL as insert; the GET method alone makes this a read of all companies.
		url.append("/rest/company");
		
		// Arrays.asList gives a fixed-size view of the returned array, and a null array throws a
		// NullPointerException.
		return Arrays.asList(restTemplate.getForObject(url.toString(), Company[].class));
	}
	
	public DataTablesResponse<Company> findAll(DataTablesRequest dataTablesRequest) {
		StringBuilder url = new StringBuilder();
		url.append("https://api.food-platform.example");
		url.append("/rest/company/find-all");
		// The raw DataTablesResponse class is passed, so the Company type argument of the result
		// is unchecked.
		return restTemplate.postForObject(url.toString(), dataTablesRequest, DataTablesResponse.class);
	}
}
