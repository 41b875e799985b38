/*
 * Wraps the backend REST endpoints for store cuisine types. Each method appends its path, and
 * sometimes an id, to a fixed base URL, sends one request through the injected RestTemplate and
 * returns the deserialized body. setRestTemplate must be called first, since the field starts
 * null.
 */
package com.selnenix.core.service;

import com.selnenix.core.model.StoreCuisineType;
import com.selnenix.core.request.DataTablesRequest;
import com.selnenix.core.response.json.DataTablesResponse;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.springframework.web.client.RestTemplate;

public class StoreCuisineTypeService {
	private RestTemplate restTemplate;

	public StoreCuisineTypeService(){}

	// setter
	public void setRestTemplate(RestTemplate restTemplate){
		this.restTemplate = restTemplate;
	}

	/**
	 * A null id is concatenated as the text "null".
	 */
	public StoreCuisineType findById(Integer id) {
		String url = "https://v1s-api.backend.example/rest/store-cuisinetype/"+id;
		StoreCuisineType result = (StoreCuisineType) restTemplate.getForObject(url, StoreCuisineType.class);
		return result;
	}
	
	public StoreCuisineType insert(StoreCuisineType storeCuisineType) {
		String url = "https://v1s-api.backend.example/rest/store-cuisinetype";
		StoreCuisineType result = (StoreCuisineType) restTemplate.postForObject(url, storeCuisineType, StoreCuisineType.class);
		return result;
	}

	/**
	 * Updates are a POST to a separate /update path.
	 */
	public StoreCuisineType update(StoreCuisineType storeCuisineType) {
		String url = "https://v1s-api.backend.example/rest/store-cuisinetype/update";
		StoreCuisineType result = (StoreCuisineType) restTemplate.postForObject(url, storeCuisineType, StoreCuisineType.class);
		return result;
	}
	
	public boolean delete(Integer id) {
		String url = "https://v1s-api.backend.example/rest/store-cuisinetype/delete/"+id;
		// Deletion is a GET to /delete/{id}. The Boolean body is unboxed, so an empty body throws
		// instead of returning false.
		boolean result = (boolean) restTemplate.getForObject(url, Boolean.class);
		return result;
	}

	public Collection<StoreCuisineType> findAllCuisineTypesByBranchId(Integer branchId) {
		String url = "https://v1s-api.backend.example/rest/store-cuisinetype/branch/"+branchId;
		// Arrays.asList gives a fixed-size list backed by the received array.
		List<StoreCuisineType> list = Arrays.asList(restTemplate.getForObject(url, StoreCuisineType[].class));
		return list;
	}

	public DataTablesResponse<StoreCuisineType> findStoreCuisineTypesByBranchId(Integer branchId, DataTablesRequest request) {
		String url = "https://v1s-api.backend.example/rest/store-cuisinetype/storecuisinetypes/branch/"+branchId;
		// The cast is unchecked, so element types are not verified.
		DataTablesResponse<StoreCuisineType> result = (DataTablesResponse<StoreCuisineType>) restTemplate.postForObject(url, request, DataTablesResponse.class);
		return result;
	}
}
