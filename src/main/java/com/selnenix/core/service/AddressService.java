/*
 * Client for address records over HTTP. Each method builds a URL from a fixed base plus a path and
 * hands it to the RestTemplate. Reads and deletes use GET with the id in the path, while insert,
 * update and the paged customer lookup POST their argument as the body. setRestTemplate must be
 * called before any method, or the first call throws a NullPointerException.
 */
package com.selnenix.core.service;

import com.selnenix.core.model.Address;
import com.selnenix.core.request.DataTablesRequest;
import com.selnenix.core.response.json.DataTablesResponse;

import org.springframework.web.client.RestTemplate;

public class AddressService {
	
	private RestTemplate restTemplate;

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public Address findById(Integer id) {
		StringBuilder url = new StringBuilder();
		url.append("https://api.food-platform.example");
		url.append("/rest/address/");
		// The id is appended through its string form, so id 42 gives /rest/address/42 and a null
		// id gives the segment "null".
		url.append(id);
		return restTemplate.getForObject(url.toString(), Address.class);		
	}
	
	public DataTablesResponse<Address> findAllByCustomerId(Integer customerId, DataTablesRequest request) {
		StringBuilder url = new StringBuilder();
		url.append("https://api.food-platform.example");
		url.append("/rest/address/customer/");
		url.append(customerId);
		// Only the raw DataTablesResponse class is passed here, so the Address type argument of
		// the result is an unchecked assumption, not something the converter is told.
		return restTemplate.postForObject(url.toString(), request, DataTablesResponse.class);
	}
	
	public Address insert(Address address) {
		StringBuilder url = new StringBuilder();
		url.append("https://api.food-platform.example");
		url.append("/rest/address");
		return restTemplate.postForObject(url.toString(), address, Address.class);
	}
	
	public Address update(Address address) {
		StringBuilder url = new StringBuilder();
		url.append("https://api.food-platform.example");
		url.append("/rest/address/update");
		return restTemplate.postForObject(url.toString(), address, Address.class);
	}	
	
	public boolean delete(Integer id) {
		StringBuilder url = new StringBuilder();
		url.append("https://api.food-platform.example");
		url.append("/rest/address/delete/");
		url.append(id);
		// The Boolean from getForObject is unboxed to boolean on return, so a null result here
		// throws a NullPointerException.
		return restTemplate.getForObject(url.toString(), Boolean.class);
	}
}
