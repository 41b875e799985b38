/*
 * Client for delivery zone records on the remote v1 REST API, using the injected RestTemplate set
 * by setRestTemplate. Single records are fetched and deleted by the id in the path, created by
 * POST and updated by PUT with request wrappers. The search method turns each supplied filter into
 * a query parameter before mapping the JSON array reply to DeliveryZone objects.
 */
package com.selnenix.core.service.api.v1;

import com.selnenix.core.model.DeliveryZone;
import com.selnenix.core.request.api.v1.CreateDeliveryZoneRequest;
import com.selnenix.core.request.api.v1.UpdateDeliveryZoneRequest;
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

public class DeliveryZoneService {

	private RestTemplate restTemplate;
	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}
	
	public DeliveryZone findDeliveryZoneByID(Integer id) {
		String branchUrl = "https://v1s-api.shopplatform.example/api/v1/deliveryzones/" + id; 
		DeliveryZone branch = restTemplate.getForObject(branchUrl, DeliveryZone.class);
		return branch;
	}

	/**
	 * A filter becomes a query parameter only when present: an Integer when non-null, a string
	 * when Spring's StringUtils.hasText is true, so null, empty and whitespace-only strings are
	 * dropped. LinkedMultiValueMap keeps insertion order, so parameters appear in the order added.
	 * For offset 0, limit 20, branchID 5, zipcode " " and everything else null, the query is
	 * offset=0&limit=20&branchID=5.
	 */
	public Collection<DeliveryZone> findDeliveryZones(Integer offset, Integer limit, String type, Integer branchID, String zipcode, String latitude, String longitude, String city, String cityName1, String cityName2, String cityName3, String area, String areaName1, String areaName2, String areaName3, String zipcode2) throws Exception {
		StringBuilder itemBaseUrl = new StringBuilder("https://v1s-api.shopplatform.example/api/v1/deliveryzones"); 
		MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
		if (offset != null) {
			params.add("offset", String.valueOf(offset));
		}

		if (limit != null) {
			params.add("limit", String.valueOf(limit));
		}

		if (StringUtils.hasText(type)) {
			params.add("type", type);
		}

		if (branchID != null) {
			params.add("branchID", String.valueOf(branchID));
		}

		if (StringUtils.hasText(zipcode)) {
			params.add("zipcode", zipcode);
		}

		if (StringUtils.hasText(latitude)) {
			params.add("latitude", latitude);
		}

		if (StringUtils.hasText(longitude)) {
			params.add("longitude", longitude);
		}

		if (StringUtils.hasText(city)) {
			params.add("city", city);
		}
		if (StringUtils.hasText(cityName1)) {
			params.add("cityName1", cityName1);
		}
		if (StringUtils.hasText(cityName2)) {
			params.add("cityName2", cityName2);
		}
		if (StringUtils.hasText(cityName3)) {
			params.add("cityName3", cityName3);
		}
		if (StringUtils.hasText(area)) {
			params.add("area", area);
		}
		if (StringUtils.hasText(areaName1)) {
			params.add("areaName1", areaName1);
		}
		if (StringUtils.hasText(areaName2)) {
			params.add("areaName2", areaName2);
		}
		if (StringUtils.hasText(areaName3)) {
			params.add("areaName3", areaName3);
		}
		if (StringUtils.hasText(zipcode2)) {
			params.add("zipcode2", zipcode2);
		}

		UriComponents uriComponents = UriComponentsBuilder.fromHttpUrl(itemBaseUrl.toString()).queryParams(params).build();
		// The built URI passes through CommonUtil.getDecodeUrl before the GET, and the array reply
		// is wrapped in a fixed-size list.
		DeliveryZone[] deliveryZone = restTemplate.getForObject(CommonUtil.getDecodeUrl(uriComponents.toUri()), DeliveryZone[].class);

		return Arrays.asList(deliveryZone);
	}

	public DeliveryZone createDeliveryZone(DeliveryZone deliveryZone) {
		CreateDeliveryZoneRequest request = new CreateDeliveryZoneRequest();
		request.setDeliveryZone(deliveryZone);
		// The POST body wraps the zone in a create request, and the reply is mapped to the
		// returned DeliveryZone.
		DeliveryZone newDeliveryZone = restTemplate.postForObject("https://v1s-api.shopplatform.example/api/v1/deliveryzones", request,DeliveryZone.class);
		return newDeliveryZone;
	}

	public DeliveryZone updateDeliveryZone(DeliveryZone deliveryZone) {
		UpdateDeliveryZoneRequest request = new UpdateDeliveryZoneRequest();
		request.setDeliveryZone(deliveryZone);
		HttpEntity<UpdateDeliveryZoneRequest> httpEntity = new HttpEntity<UpdateDeliveryZoneRequest>(request);
		// exchange is used so the PUT can return the updated DeliveryZone from the response body.
		// The id travels inside the body, not in the URL.
		ResponseEntity<DeliveryZone> response = restTemplate.exchange("https://v1s-api.shopplatform.example/api/v1/deliveryzones", HttpMethod.PUT, httpEntity, DeliveryZone.class);
		return response.getBody();
	}

	public void deleteDeliveryZoneByID(Integer id) {
		String userUrl = "https://v1s-api.shopplatform.example/api/v1/deliveryzones/" + id; 
		// Deletion returns nothing, so an error status surfaces only as whatever exception the
		// RestTemplate's error handler raises.
		restTemplate.delete(userUrl);
	}
	
}
