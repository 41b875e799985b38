/*
 * Client for branch records over HTTP, built on an injected RestTemplate that must be set before
 * any call. Single lookups GET by id, default or company. The lookup by URL path sends its two
 * inputs in a POST body. Insert and update POST the branch and return the server's copy, and
 * delete GETs a boolean. List results come back either as a fixed-size collection wrapping a
 * returned array or as a typed DataTablesResponse.
 */
package com.selnenix.core.service;

import com.selnenix.core.dto.FindBranchByUrlPathAndCompanyIdDTO;
import com.selnenix.core.model.Branch;
import com.selnenix.core.request.DataTablesRequest;
import com.selnenix.core.response.json.DataTablesResponse;

import java.util.Arrays;
import java.util.Collection;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestTemplate;

public class BranchService {
	
	private RestTemplate restTemplate;

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	/**
	 * This path sits under /api/v1 while every other call in this class uses /rest. The declared
	 * Exception is not thrown by any line here and comes only from the RestTemplate call.
	 */
	public Branch findById(Integer id) throws Exception {
		StringBuilder url = new StringBuilder("https://api.food-platform.example");
		url.append("/api/v1/branches/");
		url.append(id);
		
		return restTemplate.getForObject(url.toString(), Branch.class);
		
	}
	
	/**
	 * Takes no input; the server alone decides which branch counts as the default.
	 */
	public Branch findDefaultBranch() {
		StringBuilder url = new StringBuilder("https://api.food-platform.example");
		url.append("/rest/branch/default");
		return restTemplate.getForObject(url.toString(), Branch.class);
	}
	
	 public Branch findBranchByUrlPathAndCompanyId(Integer companyId, String urlPath) {
		// Company id and URL path travel in a DTO body instead of the URL, so a urlPath containing
		// slashes or spaces needs no path escaping.
		FindBranchByUrlPathAndCompanyIdDTO param = new FindBranchByUrlPathAndCompanyIdDTO();
		param.setCompanyId(companyId);
		param.setUrlPath(urlPath);
		
		StringBuilder url = new StringBuilder();
		url.append("https://api.food-platform.example");
		url.append("/rest/branch/urlpath");		
		
		return restTemplate.postForObject(url.toString(), param, Branch.class);
	}
	
	public Branch findFirstBranchByCompanyId(Integer companyId) throws Exception {
		StringBuilder url = new StringBuilder("https://api.food-platform.example");
		url.append("/rest/branch/find-first-branch/");
		// For example, company 5 gives /rest/branch/find-first-branch/5; "first" is chosen by the
		// server, not by this code.
		url.append(companyId);
		
		return restTemplate.getForObject(url.toString(), Branch.class);
		
	}
	
	public Branch insert(Branch branch) {
		StringBuilder url = new StringBuilder();
		url.append("https://api.food-platform.example");
		url.append("/rest/branch");		
		return restTemplate.postForObject(url.toString(), branch, Branch.class);
	}
	
	/**
	 * Update uses POST to a separate /update path, not PUT, so only the path tells it apart from
	 * insert.
	 */
	public Branch update(Branch branch) {
		StringBuilder url = new StringBuilder();
		url.append("https://api.food-platform.example");
		url.append("/rest/branch/update");
		return restTemplate.postForObject(url.toString(), branch, Branch.class);
	}
	
	public boolean delete(Integer id) {
		StringBuilder url = new StringBuilder();
		url.append("https://api.food-platform.example");
		url.append("/rest/branch/delete/");
		url.append(id);
		// The boolean return unboxes the response, so an empty body (null) throws a
		// NullPointerException.
		return restTemplate.getForObject(url.toString(), Boolean.class);
	}
	
	/**
	 * The response type is given with its Branch parameter, so the rows are converted to Branch
	 * objects.
	 */
	public DataTablesResponse<Branch> findAll(DataTablesRequest dataTablesRequest) {
		StringBuilder url = new StringBuilder();
		url.append("https://api.food-platform.example");
		url.append("/rest/branch/find-all");
		return restTemplate.exchange(url.toString(), HttpMethod.POST,
				new HttpEntity<DataTablesRequest>(dataTablesRequest),
				new ParameterizedTypeReference<DataTablesResponse<Branch>>() {}).getBody();
	}
	
	public Collection<Branch> findBranchesByCompanyId(Integer companyId) throws Exception {
		StringBuilder url = new StringBuilder("https://api.food-platform.example");
		url.append("/rest/branch/company/");
		url.append(companyId);
		// Arrays.asList wraps the returned array, so the collection is fixed-size and add or
		// remove throw UnsupportedOperationException. A null array here throws a
		// NullPointerException.
		return Arrays.asList(restTemplate.getForObject(url.toString(), Branch[].class));
	}
}
