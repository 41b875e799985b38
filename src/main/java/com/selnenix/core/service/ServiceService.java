/*
 * Wraps a remote resource for Service records. It offers create, read, update and delete, a lookup
 * by branch and order type, and a paged branch listing. It also offers three calculations over a
 * set of services: the longest delivery time, the longest collection time and the order interval.
 * Every call goes through the injected RestTemplate, so setRestTemplate must come first. The
 * calculations unbox an Integer reply into an int.
 */
package com.selnenix.core.service;

import com.selnenix.core.dto.GetOrderIntervalDTO;
import com.selnenix.core.model.Service;
import com.selnenix.core.request.DataTablesRequest;
import com.selnenix.core.response.json.DataTablesResponse;

import java.util.Collection;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestTemplate;

public class ServiceService {

	private RestTemplate restTemplate;

	private final String SERVICE_SERVICE_URL = "https://api.backend.example/rest/service";

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public Service findById(Integer id) {
		final String serviceService = SERVICE_SERVICE_URL + "/" + id;
		return restTemplate.getForObject(serviceService, Service.class);
	}

	public Service findByBranchIdAndOrderType(Integer branchId, String orderType) {
		// Branch 3 and order type "web" give a GET to ".../service/branch/3/ordertype/web", which
		// returns a single Service.
		final String serviceService = SERVICE_SERVICE_URL + "/branch" + "/" + branchId + "/" + "ordertype" + "/" + orderType;
		return restTemplate.getForObject(serviceService, Service.class);
	}

	public Service insert(Service service) {
		final String serviceService = SERVICE_SERVICE_URL;
		return restTemplate.postForObject(serviceService, service, Service.class);
	}

	public Service update(Service service) {
		final String serviceService = SERVICE_SERVICE_URL + "/update";
		return restTemplate.postForObject(serviceService, service, Service.class);
	}

	public boolean delete(Integer id) {
		final String serviceService = SERVICE_SERVICE_URL + "/" + "delete" + "/" + id;
		return restTemplate.getForObject(serviceService, Boolean.class).booleanValue();
	}

	@SuppressWarnings("rawtypes")
	public DataTablesResponse<Service> findServicesByBranchId(Integer branchId, DataTablesRequest request) {
		// Uses the same "/branch/{id}" prefix as above but is POSTed with the DataTables request;
		// the anonymous ParameterizedTypeReference keeps DataTablesResponse<Service> as the reply
		// type, so the rows come back as Service.
		final String serviceService = SERVICE_SERVICE_URL + "/branch" + "/" + branchId;
		return restTemplate.exchange(serviceService, HttpMethod.POST, new HttpEntity<DataTablesRequest>(request),
				new ParameterizedTypeReference<DataTablesResponse<Service>>() {}).getBody();
	}

	public int getMaxDeliveryTime(Collection<Service> services) throws Exception {

		final String serviceService = SERVICE_SERVICE_URL + "/get-max-deliverytime";
		// The services are posted as the body; an empty reply body makes intValue throw
		// NullPointerException.
		return restTemplate.postForObject(serviceService, services, Integer.class).intValue();
	}

	public int getMaxCollectionTime(Collection<Service> services) throws Exception {

		final String serviceService = SERVICE_SERVICE_URL + "/get-max-collectiontime";
		return restTemplate.postForObject(serviceService, services, Integer.class).intValue();
	}

	public int getOrderInterval(String orderType, Collection<Service> services) {
		
		GetOrderIntervalDTO getOrderIntervalDTO = new GetOrderIntervalDTO();
		getOrderIntervalDTO.setOrderType(orderType);
		// The order type travels in the DTO together with the services, so the backend receives
		// both to compute the interval.
		getOrderIntervalDTO.setServices(services);
		
		final String serviceService = SERVICE_SERVICE_URL + "/get-orderinterval";
		return restTemplate.postForObject(serviceService, getOrderIntervalDTO, Integer.class).intValue();
	}
}
