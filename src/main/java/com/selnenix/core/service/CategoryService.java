/*
 * Client for category records over HTTP through an injected RestTemplate, which must be set before
 * any method runs. Lookups come in pairs keyed by branch or by menu: an id-to-name map, a paged
 * DataTablesResponse, or, for branch only, a full array. A count by branch, writes (insert,
 * update, delete) and two single-record reads complete the set. Typed results use
 * ParameterizedTypeReference, while the paged calls pass the raw DataTablesResponse class.
 */
package com.selnenix.core.service;

import com.selnenix.core.model.Category;
import com.selnenix.core.request.DataTablesRequest;
import com.selnenix.core.response.json.DataTablesResponse;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestTemplate;

public class CategoryService {
	
	private RestTemplate restTemplate;
	
	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}
	
	public Category findById(Integer id) {
		StringBuilder url = new StringBuilder("https://api.food-platform.example");
		url.append("/rest/category");
		// The separator is appended on its own, so id 7 gives /rest/category/7.
		url.append("/");
		url.append(id);
		
		return restTemplate.getForObject(url.toString(), Category.class);
		
	}
	
	public Category findByIdIgnoreStatus(Integer id) {
		StringBuilder url = new StringBuilder("https://api.food-platform.example");
		// Differs from findById only by the /ignore-status segment; any status filtering is done
		// by the server, not here.
		url.append("/rest/category/ignore-status");
		url.append("/");
		url.append(id);
		
		return restTemplate.getForObject(url.toString(), Category.class);
	}
	
	public Category insert(Category category) {
		StringBuilder url = new StringBuilder();
		url.append("https://api.food-platform.example");
		url.append("/rest/category");
		return restTemplate.postForObject(url.toString(), category, Category.class);
	}
	
	public Category update(Category category) {
		StringBuilder url = new StringBuilder();
		url.append("https://api.food-platform.example");
		url.append("/rest/category/update");
		return restTemplate.postForObject(url.toString(), category, Category.class);
	}
	
	public boolean delete(Integer id) {
		StringBuilder url = new StringBuilder();
		url.append("https://api.food-platform.example");
		url.append("/rest/category/delete/");
		url.append(id);
		// The Boolean reply is unboxed on return, so a null body throws a NullPointerException.
		return restTemplate.getForObject(url.toString(), Boolean.class);
	}
	
	public Collection<Category> findCategoriesByBranchId(Integer branchId) {
		StringBuilder url = new StringBuilder("https://api.food-platform.example");
		url.append("/rest/category/find-categories-by-branch-id/branch");
		url.append("/");
		url.append(branchId);
		
		// This overload GETs a plain array and wraps it with Arrays.asList, giving a fixed-size
		// list. A null array throws a NullPointerException.
		return Arrays.asList(restTemplate.getForObject(url.toString(), Category[].class));
	}
	
	public DataTablesResponse<Category> findCategoriesByBranchId(Integer branchId, DataTablesRequest dataTablesRequest) {
		StringBuilder url = new StringBuilder();
		url.append("https://api.food-platform.example");
		url.append("/rest/category/categories/branch");
		url.append("/");
		url.append(branchId);
		// Raw DataTablesResponse class: the Category type argument of the result is unchecked and
		// the rows are not typed by this call.
		return restTemplate.postForObject(url.toString(), dataTablesRequest, DataTablesResponse.class);
	}
	
	public DataTablesResponse<Category> findCategoriesByMenuId(Integer menuId, DataTablesRequest dataTablesRequest) {
		StringBuilder url = new StringBuilder();
		url.append("https://api.food-platform.example");
		url.append("/rest/category/categories/menu");
		url.append("/");
		url.append(menuId);
		// Same raw-class POST as the branch variant, keyed by menu id through
		// /categories/menu/{id}.
		return restTemplate.postForObject(url.toString(), dataTablesRequest, DataTablesResponse.class);
	}
	
	/**
	 * Map keys from JSON are decoded into Integer ids through a typed response reference.
	 */
	public Map<Integer, String> findCategoryIdNamesByBranchId(Integer branchId) {
		StringBuilder url = new StringBuilder("https://api.food-platform.example");
		url.append("/rest/category/get-category-id-names/branch");
		url.append("/");
		url.append(branchId);
		// A null request entity means the GET goes out with no body and no extra headers.
		return restTemplate.exchange(url.toString(), HttpMethod.GET, null, new ParameterizedTypeReference<Map<Integer, String>>() {}).getBody();
	}
	
	public Map<Integer, String> findCategoryIdNamesByMenuId(Integer menuId) {
		StringBuilder url = new StringBuilder("https://api.food-platform.example");
		url.append("/rest/category/get-category-id-names/menu");
		url.append("/");
		url.append(menuId);
		// Same typed decoding as the branch variant, so keys arrive as Integer ids; only the /menu
		// path segment differs.
		return restTemplate.exchange(url.toString(), HttpMethod.GET, null, new ParameterizedTypeReference<Map<Integer, String>>() {}).getBody();
	}
	/*
	 * Count All Totals Categories
	 */
	public Long countTotalCategoriesByBranchId(Integer branchId) {
		// Branch 3 gives /rest/category/count-categories/branch/3. The boxed Long is returned as
		// is, so an empty reply yields null, not zero.
		StringBuilder url = new StringBuilder("https://api.food-platform.example");
		url.append("/rest/category/count-categories");
		url.append("/branch");
		url.append("/");
		url.append(branchId);
		return restTemplate.getForObject(url.toString(), Long.class);
	}
}
