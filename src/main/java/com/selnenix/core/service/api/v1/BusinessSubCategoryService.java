/*
 * Wraps the business-sub-category endpoints of a remote REST API through an injected RestTemplate
 * that setRestTemplate must supply before any call. Single reads and deletes put the ID in the
 * path, and the search sends only the filters that are given. Create and update send the
 * BusinessSubCategory itself as the body, with no wrapper. Update uses exchange with PUT on the
 * collection URL and returns the body the server sends back.
 */
package com.selnenix.core.service.api.v1;

import com.selnenix.core.model.BusinessSubCategory;
import com.selnenix.core.util.CommonUtil;

import java.util.Arrays;
import java.util.Collection;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class BusinessSubCategoryService {

	private RestTemplate restTemplate;
	
	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public BusinessSubCategory findBusinessSubCategoryByID(Integer businessSubCategoryID) {
    	
    	// The ID is concatenated as is, so null yields a path ending in "null".
    	String ENDPOINT = "https://api.backend.example/api/v1/businesssubcategories/" + businessSubCategoryID;
    	
    	BusinessSubCategory businessSubCategory = restTemplate.getForObject(ENDPOINT, BusinessSubCategory.class);
    	
    	return businessSubCategory;
    }
	
	public Collection<BusinessSubCategory> findBusinessSubCategories(Integer businessCategoryID, Integer branchID, String name) {
    	
    	StringBuilder businessCategoriesUrl = new StringBuilder("https://api.backend.example/api/v1");
    	
    	businessCategoriesUrl.append("/businesssubcategories");
    	
    	// Each filter is added only when given, in the order category, branch, name; e.g. (4,
    	// null, "tea") gives ?businessCategoryID=4&name=tea. A blank name such as "  " is dropped
    	// by StringUtils.hasText.
    	MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
    	
    	if(businessCategoryID != null) {
    		
    		params.add("businessCategoryID", String.valueOf(businessCategoryID));
    	}

    	if(branchID != null) {
    		
    		params.add("branchID", String.valueOf(branchID));
    	}
    	
    	if(StringUtils.hasText(name)) {
    		
    		params.add("name", name);
    	}
    	
        UriComponents uriComponents = UriComponentsBuilder.fromHttpUrl(businessCategoriesUrl.toString()).queryParams(params).build();
    	
        BusinessSubCategory[] businessSubCategories = restTemplate.getForObject(CommonUtil.getDecodeUrl(uriComponents.toUri()), BusinessSubCategory[].class);
    	
        // Fixed-size list backed by the response array; add and remove throw.
        Collection<BusinessSubCategory> businessSubCategoriesCollection = Arrays.asList(businessSubCategories);
               	
    	return businessSubCategoriesCollection;
    }
	
	public BusinessSubCategory createBusinessSubCategory(BusinessSubCategory businessSubCategory) {
    	
		String ENDPOINT = "https://api.backend.example/api/v1/businesssubcategories";
			
		// The server's response replaces the argument reference, so callers get the created record
		// as the server returned it.
		businessSubCategory = restTemplate.postForObject(ENDPOINT, businessSubCategory, BusinessSubCategory.class);
    	
    	return businessSubCategory;
    }
	
	public BusinessSubCategory updateBusinessSubCategory(BusinessSubCategory businessSubCategory) {
    	
    	// No ID in the path; the sub-category travels only in the body.
    	String ENDPOINT = "https://api.backend.example/api/v1/businesssubcategories";
    	
       	HttpEntity<BusinessSubCategory> requestEntity = new HttpEntity<BusinessSubCategory>(businessSubCategory);
       	
    	ResponseEntity<BusinessSubCategory> responseEntity = restTemplate.exchange(ENDPOINT, HttpMethod.PUT, requestEntity, BusinessSubCategory.class);
    	
    	// Null when the response carries no body.
    	businessSubCategory = responseEntity.getBody();
       	
    	return businessSubCategory;
    }
	
	public void deleteBusinessSubCategoryByID(Integer businessSubCategoryID) {
    	
    	String ENDPOINT = "https://api.backend.example/api/v1/businesssubcategories/" + businessSubCategoryID;
    	
    	restTemplate.delete(ENDPOINT);
    	
    }

}
