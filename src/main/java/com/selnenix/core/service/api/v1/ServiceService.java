/*
 * Wraps the backend's services REST resource: each method builds its URL, sends one request
 * through the injected RestTemplate and returns the decoded Service objects. Lookups and deletes
 * put the ID in the path, creates and updates send the Service wrapped in a request object, and
 * the list call turns optional filters into query parameters.
 */
package com.selnenix.core.service.api.v1;

import com.selnenix.core.model.Service;
import com.selnenix.core.request.api.v1.CreateServiceRequest;
import com.selnenix.core.request.api.v1.UpdateServiceRequest;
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

public class ServiceService {
	/**
	 * Set only through the setter; it stays null until then, so any method called earlier fails
	 * with a NullPointerException.
	 */
	private RestTemplate restTemplate;
	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	/**
	 * A null serviceID is concatenated as the text null, giving a path that ends in services/null.
	 */
	public Service findServiceByID(Integer serviceID) {
		String url = "https://rest.backend.example/api/v1/services/"+serviceID;
		return restTemplate.getForObject(url, Service.class);
	}

	public Collection<Service> findServices(Integer offset, Integer limit, Integer branchID, String orderType, String timeZone) throws Exception {
		StringBuilder url = new StringBuilder("https://rest.backend.example/api/v1/services");
		MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
		// Each filter is added only when it is non-null; with offset 10, limit 5 and the rest
		// null, the query becomes offset=10&limit=5, in the order the parameters are added.
		if (offset != null){
			params.add("offset", String.valueOf(offset));
		}
		if (limit != null){
			params.add("limit", String.valueOf(limit));
		}
		if(branchID != null){	   
			params.add("branchID", String.valueOf(branchID));	
		}
		if(orderType != null){
			params.add("orderType", orderType);
		}
		if(timeZone != null){
			params.add("timeZone", timeZone);
		}
		UriComponents resourceUrl = UriComponentsBuilder.fromHttpUrl(url.toString()).queryParams(params).build();
		// The reply is read as an array, and Arrays.asList wraps it as a fixed-size list backed by
		// that array.
		return Arrays.asList(restTemplate.getForObject(CommonUtil.getDecodeUrl(resourceUrl.toUri()), Service[].class));
	}

	public Service createService(Service service) {	
		CreateServiceRequest createServiceRequest = new CreateServiceRequest();
		createServiceRequest.setService(service);
		String url = "https://rest.backend.example/api/v1/services";
		return restTemplate.postForObject(url, createServiceRequest, Service.class);
	}

	public Service updateService(Service service) {
		UpdateServiceRequest updateServiceRequest = new UpdateServiceRequest();
		updateServiceRequest.setService(service);
		
		String url = "https://rest.backend.example/api/v1/services";
		
		HttpEntity<UpdateServiceRequest> requestEntity = new HttpEntity<>(updateServiceRequest);
		// exchange with PUT is used rather than put, which returns nothing, so that the updated
		// Service in the reply body can be returned.
		ResponseEntity<Service> responseEntity = restTemplate.exchange(url, HttpMethod.PUT, requestEntity, Service.class);
		return responseEntity.getBody();
	}
	
	public void deleteServiceByID(Integer serviceID) {
		String url = "https://rest.backend.example/api/v1/services/"+serviceID;
		restTemplate.delete(url);
	}

	
}
