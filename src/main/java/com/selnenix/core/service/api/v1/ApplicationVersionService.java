/*
 * Wraps the application-version endpoints of a remote REST API through an injected RestTemplate
 * that setRestTemplate must supply first. The listing builds an optional set of query filters.
 * Create and update send the ApplicationVersion itself as the body, with no request wrapper.
 * Update uses exchange with PUT on the collection URL so the server's copy can be returned. Delete
 * reports true once the call returns without throwing.
 */
package com.selnenix.core.service.api.v1;

import com.selnenix.core.model.ApplicationVersion;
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

public class ApplicationVersionService {

	private RestTemplate restTemplate;
	
	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public Collection<ApplicationVersion> findApplicationVersions(Integer applicationVersionType, String applicationID, Integer isForceUpdate, Integer offset, Integer limit) {
    	
       	StringBuilder applicationVersionsUrl = new StringBuilder("https://api.backend.example/api/v1");
    	
    	applicationVersionsUrl.append("/applicationversions");
    	
    	// Each filter is added only when non-null and in this order, so (1, null, 0, 10, 20)
    	// yields ?applicationVersionType=1&isForceUpdate=0&offset=10&limit=20; with every argument
    	// null the URL has no query.
    	MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
    	
    	if(applicationVersionType != null) {
    		params.add("applicationVersionType", String.valueOf(applicationVersionType));
    	}
    	
    	if(applicationID != null) {
    		// The query key is "applicationId", spelled differently from the argument.
    		params.add("applicationId", applicationID);
    	}
    	
    	if(isForceUpdate != null) {
    		params.add("isForceUpdate", String.valueOf(isForceUpdate));
    	}
    	
    	if(offset != null) {
    		params.add("offset", String.valueOf(offset));
    	}
    	
    	if(limit != null) {
    		params.add("limit", String.valueOf(limit));
    	}
    	
        UriComponents uriComponents = UriComponentsBuilder.fromHttpUrl(applicationVersionsUrl.toString()).queryParams(params).build();
        
        ApplicationVersion[] applicationVersions = restTemplate.getForObject(CommonUtil.getDecodeUrl(uriComponents.toUri()), ApplicationVersion[].class);
    	
       	// Fixed-size list backed by the response array.
       	Collection<ApplicationVersion> applicationVersionsCollection = Arrays.asList(applicationVersions);
    	
    	return applicationVersionsCollection;
    }
    
    public ApplicationVersion findApplicationVersionById(Integer applicationVersionID) {
    	
    	// The ID is concatenated as is, so null yields a path ending in "null".
    	String ENDPOINT = "https://api.backend.example/api/v1/applicationversions/" + applicationVersionID;
    	
    	ApplicationVersion applicationVersion = restTemplate.getForObject(ENDPOINT, ApplicationVersion.class);
    	
    	return applicationVersion;
    }
    
    public ApplicationVersion createApplicationVersion(ApplicationVersion applicationVersion) {
    	
    	StringBuilder applicationVersionsUrl = new StringBuilder("https://api.backend.example/api/v1");
    	
    	applicationVersionsUrl.append("/applicationversions");
    	
    	applicationVersion = restTemplate.postForObject(applicationVersionsUrl.toString(), applicationVersion, ApplicationVersion.class);
    	
    	return applicationVersion;
    }
    
    public ApplicationVersion updateApplicationVersion(ApplicationVersion applicationVersion) {
    	
    	// The URL carries no ID; the record travels only in the body.
    	String ENDPOINT = "https://api.backend.example/api/v1/applicationversions";
    	
       	HttpEntity<ApplicationVersion> requestEntity = new HttpEntity<ApplicationVersion>(applicationVersion);
       	
    	ResponseEntity<ApplicationVersion> responseEntity = restTemplate.exchange(ENDPOINT, HttpMethod.PUT, requestEntity, ApplicationVersion.class);
    	
    	applicationVersion = responseEntity.getBody();
       	
    	return applicationVersion;
    }
    
    public boolean deleteApplicationVersionByID(Integer applicationVersionID) {
    	
    	String ENDPOINT = "https://api.backend.example/api/v1/applicationversions/" + applicationVersionID;
    	
    	restTemplate.delete(ENDPOINT);
    	
    	// Reached only when delete did not throw, so the method never returns false.
    	return true;
    }
}
