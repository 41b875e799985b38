/*
 * Client for the SEO data tied to a category, reached over HTTP through an injected RestTemplate
 * that must be set first. Lookup and delete are keyed by category id, not by an SEO record id.
 * Insert and update POST the whole object and return the server's version.
 */
package com.selnenix.core.service;

import com.selnenix.core.seo.CategorySeo;

import org.springframework.web.client.RestTemplate;

public class CategorySeoService {
	
	private RestTemplate restTemplate;

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}
	
	public CategorySeo findByCategoryId(Integer categoryId) {
		StringBuilder url = new StringBuilder();
		url.append("https://api.food-platform.example");
		url.append("/rest/categoryseo/category/");
		// Category 9 gives /rest/categoryseo/category/9, so at most one SEO object is returned per
		// category.
		url.append(categoryId);
		
		return restTemplate.getForObject(url.toString(), CategorySeo.class);
	}
	
	public CategorySeo insert(CategorySeo categorySeo) {
		StringBuilder url = new StringBuilder();
		url.append("https://api.food-platform.example");
		url.append("/rest/categoryseo");
		return restTemplate.postForObject(url.toString(), categorySeo, CategorySeo.class);
	}
	
	public CategorySeo update(CategorySeo categorySeo) {
		StringBuilder url = new StringBuilder();
		url.append("https://api.food-platform.example");
		url.append("/rest/categoryseo/update");
		// Update goes to the /update path with POST, mirroring insert; the object itself must
		// identify which record to change.
		return restTemplate.postForObject(url.toString(), categorySeo, CategorySeo.class);
	}

	public boolean deleteByCategoryId(Integer categoryId) {
		StringBuilder url = new StringBuilder();
		url.append("https://api.food-platform.example");
		url.append("/rest/categoryseo/delete/category/");
		url.append(categoryId);
		// Deletes by category id and unboxes the Boolean reply, so a null response throws a
		// NullPointerException.
		return restTemplate.getForObject(url.toString(), Boolean.class);
	}
}
