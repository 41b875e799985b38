/*
 * Wraps the business-category endpoints of a remote REST API through an injected RestTemplate that
 * setRestTemplate must supply first. The search adds only the filters that are given, and single
 * reads and deletes put the ID in the path. Create and update send the BusinessCategory itself as
 * the body. Update uses exchange with PUT on the collection URL so the server's returned copy can
 * be handed back.
 */
package com.selnenix.core.service.api.v1;

import com.selnenix.core.model.BusinessCategory;
import com.selnenix.core.util.CommonUtil;

import java.util.Arrays;
import java.util.List;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class BusinessCategoryService {

	private RestTemplate restTemplate;
	
	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public BusinessCategory findBusinessCategoryByID(Integer businessCategoryID) {
    	
    	String ENDPOINT = "https://api.backend.example/api/v1/businesscategories/" + businessCategoryID;
    	
    	BusinessCategory businessCategory = restTemplate.getForObject(ENDPOINT, BusinessCategory.class);
    	
    	return businessCategory;
    }
	
	public List<BusinessCategory> findBusinessCategories(Integer companyID, String name) throws Exception{
    	
       	StringBuilder businessCategoriesUrl = new StringBuilder("https://api.backend.example/api/v1");
    	
    	businessCategoriesUrl.append("/businesscategories");
    	
    	MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
    	
    	// Filters are optional: a null companyID, or a name that is null, empty or only
    	// whitespace, is left out. So (3, "  ") gives ?companyID=3, and (null, null) sends no
    	// query at all.
    	if(companyID != null) {
    		
    		params.add("companyID", String.valueOf(companyID));
    	}
    	
    	if(StringUtils.hasText(name)) {
    		
    		params.add("name", name);
    	}
    	
        UriComponents uriComponents = UriComponentsBuilder.fromHttpUrl(businessCategoriesUrl.toString()).queryParams(params).build();
        
        BusinessCategory[] businessCategory = restTemplate.getForObject(CommonUtil.getDecodeUrl(uriComponents.toUri()), BusinessCategory[].class);
    	
        // Returned as a fixed-size List backed by the response array, so add and remove throw.
        List<BusinessCategory> businessCategories = Arrays.asList(businessCategory);
               	
    	return businessCategories;
    }
	
	public BusinessCategory createBusinessCategory(BusinessCategory businessCategory) {
    	
		String ENDPOINT = "https://api.backend.example/api/v1/businesscategories";
			
		// The argument reference is replaced by the server's response.
		businessCategory = restTemplate.postForObject(ENDPOINT, businessCategory, BusinessCategory.class);
    	
    	return businessCategory;
    }
	
	public BusinessCategory updateBusinessCategory(BusinessCategory businessCategory) {
    	
    	// The URL has no ID; only the body carries the category being updated.
    	String ENDPOINT = "https://api.backend.example/api/v1/businesscategories";
    	
       	HttpEntity<BusinessCategory> requestEntity = new HttpEntity<BusinessCategory>(businessCategory);
       	
    	ResponseEntity<BusinessCategory> responseEntity = restTemplate.exchange(ENDPOINT, HttpMethod.PUT, requestEntity, BusinessCategory.class);
    	
    	// getBody is null when the response has no body.
    	businessCategory = responseEntity.getBody();
       	
    	return businessCategory;
    }
	
	public void deleteBusinessCategoryByID(Integer businessCategoryID) {
    	
    	String ENDPOINT = "https://api.backend.example/api/v1/businesscategories/" + businessCategoryID;
    	
    	restTemplate.delete(ENDPOINT);
    	
    }

}
