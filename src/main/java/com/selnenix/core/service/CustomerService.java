/*
 * Gives the rest of the program typed calls for reading, creating, updating and listing customers
 * on the remote service, with one HTTP request per method through the injected RestTemplate.
 * Single customers come back as Customer objects, and lists are wrapped from arrays with
 * Arrays.asList. Table queries post a DataTablesRequest and get a DataTablesResponse.
 * setRestTemplate must be called first, since every method uses the field directly.
 */
package com.selnenix.core.service;

import com.selnenix.core.dto.FindByEmailDTO;
import com.selnenix.core.model.Customer;
import com.selnenix.core.request.DataTablesRequest;
import com.selnenix.core.request.FilterCustomersDataTablesRequest;
import com.selnenix.core.response.json.DataTablesResponse;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.springframework.web.client.RestTemplate;

public class CustomerService {
	
	
    private RestTemplate restTemplate;

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}
	
	
	public Customer findById(Integer id) throws Exception {
		String url = "https://api.foodshop.example/rest/customer/"+id;
		return restTemplate.getForObject(url, Customer.class);
	}
	
	/**
	 * The lookup is scoped by company: email and companyId are posted together in a FindByEmailDTO
	 * body rather than placed in the path.
	 */
	public Customer findByEmail(String email, Integer companyId) {
		
		FindByEmailDTO requestDTO = new FindByEmailDTO();
		requestDTO.setEmail(email);
		requestDTO.setCompanyId(companyId);

		return restTemplate.postForObject("https://api.foodshop.example/rest/customer/email-company", requestDTO, Customer.class);
	}

	
	/**
	 * create and createWithEncryptedPassword post the same Customer type to different endpoints;
	 * choosing the endpoint is the only difference on this side. The same pairing holds for the
	 * two password updates below.
	 */
	public Customer create(Customer customer) throws Exception {
		return restTemplate.postForObject("https://api.foodshop.example/rest/customer", customer, Customer.class);
	}
	
	public Customer createWithEncryptedPassword(Customer customer) throws Exception {
		return restTemplate.postForObject("https://api.foodshop.example/rest/customer/encrypted-password", customer, Customer.class);
	}
	
	public Customer update(Customer customer) throws Exception {
		
		return restTemplate.postForObject("https://api.foodshop.example/rest/customer/update", customer, Customer.class);
	}
	
	public Customer updateCustomerPassword(Customer customer) throws Exception {

		return restTemplate.postForObject("https://api.foodshop.example/rest/customer/update-password", customer, Customer.class);
	}
	
	public Customer updateCustomerEnryptedPassword(Customer customer) throws Exception {
		return restTemplate.postForObject("https://api.foodshop.example/rest/customer/update-encrypted-password", customer, Customer.class);
	}

	
	public DataTablesResponse<Customer> findAll(DataTablesRequest request) {

		return restTemplate.postForObject("https://api.foodshop.example/rest/customer/find-all", request, DataTablesResponse.class);

	}
	
	
	/**
	 * Both subscription lists return fixed-size lists backed by the response array, so callers
	 * cannot add or remove elements.
	 */
	public List<Customer> findAllEmailSubscribedCustomerByBranchId(Integer branchId) {

		String url = "https://api.foodshop.example/rest/customer/get-email-subscribed/branch/"+branchId;
		return Arrays.asList(restTemplate.getForObject(url, Customer[].class));
	}
	
	
	public List<Customer> findAllEmailUnSubscribedCustomerByBranchId(Integer branchId) {

		String url = "https://api.foodshop.example/rest/customer/get-email-unsubscribed/branch/"+branchId;
		return Arrays.asList(restTemplate.getForObject(url, Customer[].class));
	}
	
	
	public DataTablesResponse<Customer> findCustomersByCompanyId(Integer companyId, DataTablesRequest request) {

		String url = "https://api.foodshop.example/rest/customer/company/"+companyId;
		return restTemplate.postForObject(url, request, DataTablesResponse.class);
	}
	
	
    /**
     * Wraps the paging request and the free-form filter map in one
     * FilterCustomersDataTablesRequest body, while the branch id goes in the path. The map's keys
     * and values are passed through unchanged.
     */
    public DataTablesResponse<Customer> filterCustomers(Integer branchId, DataTablesRequest request, Map<String, String> filterMap) {

		String url = "https://api.foodshop.example/rest/customer/filter/branch/"+branchId;
		FilterCustomersDataTablesRequest requestDTO = new FilterCustomersDataTablesRequest();
		requestDTO.setDataTablesRequest(request);
		requestDTO.setFilterMap(filterMap);
		
		return restTemplate.postForObject(url, requestDTO, DataTablesResponse.class);
	}
	

}
