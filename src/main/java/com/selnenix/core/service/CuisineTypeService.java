/*
 * Reads cuisine types over HTTP through an injected RestTemplate that must be set first. One call
 * GETs every type as an array. The other GETs a map from type name to a branch count.
 */
package com.selnenix.core.service;

import com.selnenix.core.model.CuisineType;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.springframework.web.client.RestTemplate;

public class CuisineTypeService {
	
	
	private RestTemplate restTemplate;

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}
	
	public Collection<CuisineType> findAll() {
		StringBuilder url = new StringBuilder();
		url.append("https://api.food-platform.example");
		url.append("/rest/cuisinetype");
		// Arrays.asList wraps the array as a fixed-size list; a null body throws a
		// NullPointerException.
		return Arrays.asList(restTemplate.getForObject(url.toString(), CuisineType[].class));
	}
	
	public Map<String, Integer> findCuisineTypeNameWithTotalBranchesCounter() {
		StringBuilder url = new StringBuilder();
		url.append("https://api.food-platform.example");
		url.append("/rest/cuisinetype");
		url.append("/find-cuisinetypename-with-branchescounter");
		// Raw Map.class leaves key and value types to the message converter, so String keys and
		// Integer values are assumed, not checked.
		return restTemplate.getForObject(url.toString(), Map.class);
	}
}
