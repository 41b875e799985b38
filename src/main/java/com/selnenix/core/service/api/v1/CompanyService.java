/*
 * Wraps the company endpoints of the remote v1 REST API. Each method builds a URL by concatenation
 * or UriComponentsBuilder, hands it to the injected RestTemplate, and maps the JSON reply to
 * Company, Branch or CompanyLocale types. Lists come back as fixed-size Arrays.asList views, while
 * create and update send request wrapper objects and delete sends a bare DELETE. setRestTemplate
 * must run before any call, since every method uses the field.
 */
package com.selnenix.core.service.api.v1;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.CompanyLocale;
import com.selnenix.core.request.api.v1.CreateCompanyLocaleRequest;
import com.selnenix.core.request.api.v1.CreateCompanyRequest;
import com.selnenix.core.request.api.v1.UpdateCompanyRequest;
import com.selnenix.core.util.CommonUtil;

import java.util.Arrays;
import java.util.Collection;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class CompanyService {

	private RestTemplate restTemplate;

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}
	
	/**
	 * Paging values are concatenated as text, so company 3 with offset 20 and limit 10 asks for
	 * companies/3/branches?offset=20&limit=10, and a null Integer appears as the word null.
	 */
	public Collection<Branch> findBranchesByCompanyID(Integer companyID, Integer offset, Integer limit) {
		String url = "https://v1s-api.shopplatform.example/api/v1/companies/" + companyID + "/branches?offset=" + offset + "&limit=" + limit;
		return Arrays.asList(restTemplate.getForObject(url, Branch[].class));
	}

	public Company findCompanyByID(Integer id) {
		String companyUrl = "https://v1s-api.shopplatform.example/api/v1/companies/" + id; 
		Company company = restTemplate.getForObject(companyUrl, Company.class);
		return company;
	}
	
	/**
	 * Differs from the one-argument lookup only by the excludeFields query parameter. The built
	 * URI goes through CommonUtil.getDecodeUrl before RestTemplate fetches it.
	 */
	public Company findCompanyByID(Integer id, String excludeFields) throws Exception {
		String companyUrl = "https://v1s-api.shopplatform.example/api/v1/companies/" + id; 

		MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
		params.add("excludeFields", excludeFields);

		UriComponents uriComponents = UriComponentsBuilder.fromHttpUrl(companyUrl.toString()).queryParams(params).build();
		Company company = restTemplate.getForObject(CommonUtil.getDecodeUrl(uriComponents.toUri()), Company.class);
		return company;
	}

	public Company createCompany(Company company, Integer customerID) {
		CreateCompanyRequest request = new CreateCompanyRequest();
		request.setCompany(company);
		Company newCompany = restTemplate.postForObject("https://v1s-api.shopplatform.example/api/v1/companies", request ,Company.class);
		return newCompany;
	}

	/**
	 * Uses exchange rather than put because RestTemplate.put returns nothing, while exchange
	 * returns the updated Company as the response body.
	 */
	public Company updateCompany(Company company, Integer byCustomerID) {
		UpdateCompanyRequest request = new UpdateCompanyRequest();
		request.setCompany(company);
		HttpEntity<UpdateCompanyRequest> httpEntity = new HttpEntity<UpdateCompanyRequest>(request);
		ResponseEntity<Company> response = restTemplate.exchange("https://v1s-api.shopplatform.example/api/v1/companies", HttpMethod.PUT, httpEntity, Company.class);
		return response.getBody();
	}

	public void deleteCompanyByID(Integer id) {
		String userUrl = "https://v1s-api.shopplatform.example/api/v1/companies/" + id;
		restTemplate.delete(userUrl);
	}

	public Collection<Company> findComapnies(Integer offset, Integer limit) {
		String url = "https://v1s-api.shopplatform.example/api/v1/companies?offset=" + offset + "&limit="+ limit; 
		return Arrays.asList(restTemplate.getForObject(url, Company[].class));
	}

	/**
	 * defaultStatus is written into the query as the text true or false under the name default.
	 */
	public Collection<CompanyLocale> findCompanyLocale(Integer companyID, Boolean defaultStatus) {
		String url = "https://v1s-api.shopplatform.example/api/v1/companies/" + companyID + "/companylocales?default=" + defaultStatus; 
		return Arrays.asList(restTemplate.getForObject(url, CompanyLocale[].class));
	}
	
	public CompanyLocale createCompanyLocale(CompanyLocale companyLocale) {
		// The target URL comes from the locale's own company id, so the CompanyLocale must carry
		// it before this call.
		String userUrl = "https://v1s-api.shopplatform.example/api/v1/companies/"+companyLocale.getCompanyId()+"/companylocales"; 
		CreateCompanyLocaleRequest request = new CreateCompanyLocaleRequest();
		request.setCompanyLocale(companyLocale);
		return restTemplate.postForObject(userUrl, request ,CompanyLocale.class);
	}

	public void deleteCompanyLocalesByCompanyId(Integer companyId) {
		// Sends one DELETE to the company's locale collection URL with no locale id, so it
		// addresses the whole collection rather than a single locale.
		String url = "https://v1s-api.shopplatform.example/api/v1/companies/"+companyId+"/companylocales";
		restTemplate.delete(url);
	}
	
}
