/*
 * Wraps the address endpoints of a remote REST API: each method builds a URL from a fixed base
 * plus its arguments, sends one request and returns the mapped result. Reads, creates, updates and
 * listing go through the injected RestTemplate, so setRestTemplate must be called before any of
 * them. Deletion instead uses its own Apache HTTP client and returns the raw status code. Create
 * and update wrap the address in a request object instead of sending it bare.
 */
package com.selnenix.core.service.api.v1;

import com.selnenix.core.model.Address;
import com.selnenix.core.request.api.v1.CreateAddressRequest;
import com.selnenix.core.request.api.v1.UpdateAddressRequest;

import java.util.Arrays;
import java.util.Collection;

import org.apache.http.HttpResponse;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.springframework.web.client.RestTemplate;

public class AddressService {

	/**
	 * Injected through setRestTemplate; every method except deleteAddressByID dereferences it, so
	 * it must be set first.
	 */
	private RestTemplate restTemplate;
	
	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public Address findAddressByID(Integer addressID) {
    	
    	// The ID is concatenated as is, so a null ID yields a path ending in "null".
    	String ENDPOINT = "https://api.backend.example/api/v1/addresses/" + addressID;
    	
    	Address address = restTemplate.getForObject(ENDPOINT, Address.class);
    	
    	return address;
    }
	
	public Address createAddress(Address address) throws Exception {
    	
    	String ENDPOINT = "https://api.backend.example/api/v1/addresses";
    			
    	CreateAddressRequest createAddressRequest = new CreateAddressRequest();
    	
    	createAddressRequest.setAddress(address);
    	
    	// The caller gets the address the server sends back, not the object that was passed in.
    	address = restTemplate.postForObject(ENDPOINT, createAddressRequest, Address.class); 
    	    	
    	return address;
    }
	
	public Integer deleteAddressByID(Integer addressID) throws Exception {
    	
    	String ENDPOINT = "https://api.backend.example/api/v1/addresses/" + addressID;
    			
    	HttpResponse httpResponse = null;
		
		HttpDelete httpDelete = null;
		
		CloseableHttpClient httpClient = null;

		// A new client is built on every call and closed before the call returns, so each delete
		// uses its own short-lived connection pool.
		httpClient = HttpClientBuilder.create().build();
		
		try {
			httpDelete = new HttpDelete(ENDPOINT);
			
			httpDelete.setHeader("Content-Type", "application/json");
			
			httpResponse = httpClient.execute(httpDelete);	
			
			EntityUtils.consume(httpResponse.getEntity());
						
			// The status code is returned unchecked, so any response, including 404 or 500, comes
			// back as a plain number.
			return httpResponse.getStatusLine().getStatusCode();
		} finally {
			httpClient.close();
		}
    }
	
	public void updateAddress(Address address) throws Exception{
		
    	String ENDPOINT = "https://api.backend.example/api/v1/addresses";
			
    	UpdateAddressRequest updateAddressRequest = new UpdateAddressRequest();
    	
    	updateAddressRequest.setAddress(address);
    	
    	restTemplate.put(ENDPOINT, updateAddressRequest, Address.class);		
    }
	
	public Collection<Address> findAddresses(Integer offset, Integer limit, Integer customerID) throws Exception{
    	
		// Values are concatenated unencoded, e.g. customerID 7, limit 20, offset 40 gives
		// ?customerID=7&limit=20&offset=40.
		String ENDPOINT = "https://api.backend.example/api/v1/addresses?customerID="+customerID+"&limit="+limit+"&offset="+offset;
		
		Address[] addresses = restTemplate.getForObject(ENDPOINT, Address[].class);
		
		// The list is fixed-size and backed by the response array, so add and remove throw.
		Collection<Address> collectionAddresses = Arrays.asList(addresses); 
        
    	return collectionAddresses;
    }
	
}
