/*
 * Client for the customer endpoints of the remote v1 REST API. Most methods go through the
 * injected RestTemplate, which setRestTemplate must set first; lookups build URLs with
 * UriComponentsBuilder and map the JSON reply to Customer types. Password change and account
 * deletion instead build a new Apache HttpClient per call, serialise their request with Gson and
 * return the raw HTTP status code. Because of that, non-success statuses reach the caller as
 * numbers rather than as exceptions. Deletion needs a DELETE with a JSON body, which the inner
 * MyDelete request type provides.
 */
package com.selnenix.core.service.api.v1;

import com.selnenix.core.model.Customer;
import com.selnenix.core.request.api.v1.AuthenticateCustomerRequest;
import com.selnenix.core.request.api.v1.CreateCustomerRequest;
import com.selnenix.core.request.api.v1.DeleteCustomerRequest;
import com.selnenix.core.request.api.v1.UpdateCustomerPasswordRequest;
import com.selnenix.core.request.api.v1.UpdateCustomerRequest;
import com.google.gson.Gson;

import java.net.URI;
import java.util.Arrays;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class CustomerService {

	private RestTemplate restTemplate;
	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}
	
	/**
	 * Each filter is added only when non-null. For example, companyID 4 with a null branchID gives
	 * count?companyID=4, and with both null the request goes to the bare count URL.
	 */
	public Integer countCustomers(Integer companyID, Integer branchID) {
		StringBuilder itemBaseUrl = new StringBuilder("https://v1s-api.shopplatform.example/api/v1/customers/count");
		
		MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
		if (companyID != null) {
			params.add("companyID", String.valueOf(companyID));
		}
		if (branchID != null) {
			params.add("branchID", String.valueOf(branchID));
		}
		
		UriComponents uriComponents = UriComponentsBuilder.fromHttpUrl(itemBaseUrl.toString()).queryParams(params).build();
		
		Integer res = restTemplate.getForObject(uriComponents.toUri(), Integer.class);
		return res;
	}

	public Customer findCustomerByID(Integer id) throws Exception{
		String userUrl = "https://v1s-api.shopplatform.example/api/v1/customers/" + id; 
		Customer customer = restTemplate.getForObject(userUrl, Customer.class);
		return customer;
	}

	public Collection<Customer> findCustomers(boolean noCache, Integer offset, Integer limit, String email, String customerType, Integer companyID, Integer branchID) throws Exception {
		StringBuilder itemBaseUrl = new StringBuilder("https://v1s-api.shopplatform.example/api/v1/customers"); 
		MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
		// noCache, offset and limit are always sent, and String.valueOf turns a null offset or
		// limit into the text null.
		params.add("noCache", String.valueOf(noCache));
		params.add("offset", String.valueOf(offset));
		params.add("limit", String.valueOf(limit));
		// StringUtils.isNotBlank skips null, empty and whitespace-only email or type values, so
		// they add no parameter.
		if (StringUtils.isNotBlank(email)) {
			params.add("email", email);
		}
		if (StringUtils.isNotBlank(customerType)) {
			params.add("customerType", customerType);
		}
		if (companyID != null) {
			params.add("companyID", String.valueOf(companyID));
		}
		if (branchID != null) {
			params.add("branchID", String.valueOf(branchID));
		}
		
		// encode() percent-encodes illegal characters using UTF-8 but leaves plus signs alone,
		// because they are legal in a query.
		UriComponents uriComponents = UriComponentsBuilder.fromHttpUrl(itemBaseUrl.toString()).queryParams(params).build().encode();
		
		Customer[] customers = restTemplate.getForObject(URI.create(uriComponents.toUriString().replace("+", "%2B")), Customer[].class);

		return Arrays.asList(customers);
	}

	public Customer authenticateCustomer(String email, String password, Integer companyID) throws Exception {
		
		AuthenticateCustomerRequest authenticateCustomerRequest = new AuthenticateCustomerRequest();
		authenticateCustomerRequest.setUserName(email);
		authenticateCustomerRequest.setPassword(password);
		authenticateCustomerRequest.setCompanyId(companyID);
		// The credentials are posted in the body as userName and password together with the
		// company id, and the reply body is mapped to a Customer.
		Customer customer = restTemplate.postForObject("https://v1s-api.shopplatform.example/api/v1/customers/authenticate", authenticateCustomerRequest, Customer.class);
		
		return customer;
	}
	
	public Integer updateCustomerPassword(String oldPassword, String newPassword, Integer customerId) throws Exception {
		UpdateCustomerPasswordRequest updateCustomerPasswordserviceRequest = new UpdateCustomerPasswordRequest();
		updateCustomerPasswordserviceRequest.setOldPassword(oldPassword);
		updateCustomerPasswordserviceRequest.setNewPassword(newPassword);
		updateCustomerPasswordserviceRequest.setCustomerId(customerId);
		String input = new Gson().toJson(updateCustomerPasswordserviceRequest);
		
		// A fresh Apache client is built here because the PATCH is sent outside the RestTemplate.
		// Its body is the Gson JSON of the old password, the new password and the customer id.
		HttpClient client = HttpClientBuilder.create().build();
		HttpPatch request = new HttpPatch("https://v1s-api.shopplatform.example/api/v1/customers");
		request.setHeader("Content-Type", "application/json");
		// The JSON is encoded as UTF-8, so non-ASCII characters in the passwords arrive as typed.
		request.setEntity(new StringEntity(input, "UTF-8"));
		HttpResponse response = client.execute(request);
		
		// Only the status code is returned, for example 200 or 400; the response body is not read.
		return response.getStatusLine().getStatusCode();
	}

	public Integer deleteCustomer(String password, Integer customerId) throws Exception {
		DeleteCustomerRequest deleteCustomerRequest = new DeleteCustomerRequest();
		deleteCustomerRequest.setPassword(password);
		deleteCustomerRequest.setCustomerId(customerId);
		String input = new Gson().toJson(deleteCustomerRequest);
		
		HttpClient client = HttpClientBuilder.create().build();
		// MyDelete is used because the delete has to carry the password in a JSON body alongside
		// the customer id.
		MyDelete request = new MyDelete("https://v1s-api.shopplatform.example/api/v1/customers");
		request.setHeader("Content-Type", "application/json");
		request.setEntity(new StringEntity(input, "UTF-8"));
		HttpResponse response = client.execute(request);
		
		return response.getStatusLine().getStatusCode();
	}

	public Customer createCustomer(Customer customer) throws Exception {
		CreateCustomerRequest createCustomerRequest = new CreateCustomerRequest();
		createCustomerRequest.setCustomer(customer);
		Customer newCustomer = restTemplate.postForObject("https://v1s-api.shopplatform.example/api/v1/customers", createCustomerRequest ,Customer.class);
		return newCustomer;
	}

	public Customer updateCustomer(Customer customer) {
		// Targets the customer's own URL built from customer.getId(). updateCustomerProfile, by
		// contrast, PUTs to the collection URL and leaves the id to the body.
		String customerUrl = "https://v1s-api.shopplatform.example/api/v1/customers/" + customer.getId();
		UpdateCustomerRequest updateCustomerRequest = new UpdateCustomerRequest();
		updateCustomerRequest.setCustomer(customer);
		HttpEntity<UpdateCustomerRequest> httpEntity = new HttpEntity<UpdateCustomerRequest>(updateCustomerRequest);
		ResponseEntity<Customer> response = restTemplate.exchange(customerUrl, HttpMethod.PUT, httpEntity, Customer.class);
		return response.getBody();
	}

	public Customer updateCustomerProfile(Customer customer) throws Exception {
		UpdateCustomerRequest updateCustomerRequest = new UpdateCustomerRequest();
		updateCustomerRequest.setCustomer(customer);
		HttpEntity<UpdateCustomerRequest> httpEntity = new HttpEntity<UpdateCustomerRequest>(updateCustomerRequest);
		ResponseEntity<Customer> response = restTemplate.exchange("https://v1s-api.shopplatform.example/api/v1/customers", HttpMethod.PUT, httpEntity, Customer.class);
		return response.getBody();
	}
	
	// DELETE request that can carry a request body
	class MyDelete extends HttpPost {
	    public MyDelete(String url) {
	        super(url);
	    }

	    /**
	     * Reporting DELETE as the method makes the request line a DELETE, while inheriting from
	     * HttpPost keeps setEntity available for the JSON body.
	     */
	    public String getMethod() { return "DELETE"; }
	}
}
