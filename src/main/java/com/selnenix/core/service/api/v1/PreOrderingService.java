/*
 * Fetches pre-order sessions and books or confirms time slots against the backend. The four
 * getters are identical except for the path segment (delivery, collection, curbside, catering).
 * Each adds branchID and language only when non-null, then GETs an array of sessions and wraps it
 * as a fixed-size list. Booking and confirming each POST the customer ID together with the chosen
 * slot in their own request type, and each returns the server's Boolean. All calls use the
 * RestTemplate set through setRestTemplate, which must be set first.
 */
package com.selnenix.core.service.api.v1;

import com.selnenix.core.model.PreOrderSession;
import com.selnenix.core.model.PreOrderTimeSlot;
import com.selnenix.core.request.api.v1.BookPreOrderTimeSlotRequest;
import com.selnenix.core.request.api.v1.ConfirmPreOrderTimeSlotRequest;
import com.selnenix.core.util.CommonUtil;

import java.util.Arrays;
import java.util.Collection;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class PreOrderingService {
	
	private RestTemplate restTemplate;

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	/**
	 * Returns sessions for delivery orders; the path segment is the only part that differs from
	 * the three sibling methods below.
	 */
	public Collection<PreOrderSession> getDeliveryPreOrderingTimes(Integer branchID, String language)
			throws Exception {

		StringBuilder builder = new StringBuilder("https://api.backend-host.example/api/v1/preorderings/delivery");

		MultiValueMap<String, String> parameters = new LinkedMultiValueMap<String, String>();

		if (branchID != null) {
			parameters.add("branchID", String.valueOf(branchID));
		}

		// A non-null language is sent as given, even when empty, because this check does not test
		// for text.
		if (language != null) {
			parameters.add("language", language);
		}

		// branchID=4 and language "en" give .../preorderings/delivery?branchID=4&language=en; with
		// both null there is no query string.
		UriComponents uri = UriComponentsBuilder.fromHttpUrl(builder.toString()).queryParams(parameters).build();

		// A null response body makes Arrays.asList throw NullPointerException rather than return
		// an empty list.
		return Arrays
				.asList(this.restTemplate.getForObject(CommonUtil.getDecodeUrl(uri.toUri()), PreOrderSession[].class));
	}

	/**
	 * Builds the query the same way as the delivery variant, against the collection path.
	 */
	public Collection<PreOrderSession> getCollectionPreOrderingTimes(Integer branchID, String language) throws Exception {

		StringBuilder builder = new StringBuilder("https://api.backend-host.example/api/v1/preorderings/collection");

		MultiValueMap<String, String> parameters = new LinkedMultiValueMap<String, String>();

		if (branchID != null) {
			parameters.add("branchID", String.valueOf(branchID));
		}

		if (language != null) {
			parameters.add("language", language);
		}

		UriComponents uri = UriComponentsBuilder.fromHttpUrl(builder.toString()).queryParams(parameters).build();

		return Arrays
				.asList(this.restTemplate.getForObject(CommonUtil.getDecodeUrl(uri.toUri()), PreOrderSession[].class));
	}

	/**
	 * Same as above for the curbside path; unlike the first two getters, it declares no checked
	 * exception.
	 */
	public Collection<PreOrderSession> getCurbsidePreOrderingTimes(Integer branchID, String language) {

		StringBuilder builder = new StringBuilder("https://api.backend-host.example/api/v1/preorderings/curbside");

		MultiValueMap<String, String> parameters = new LinkedMultiValueMap<String, String>();

		if (branchID != null) {
			parameters.add("branchID", String.valueOf(branchID));
		}

		if (language != null) {
			parameters.add("language", language);
		}

		UriComponents uri = UriComponentsBuilder.fromHttpUrl(builder.toString()).queryParams(parameters).build();

		return Arrays
				.asList(this.restTemplate.getForObject(CommonUtil.getDecodeUrl(uri.toUri()), PreOrderSession[].class));
	}

	/**
	 * Same query shape again, against the catering path.
	 */
	public Collection<PreOrderSession> getCateringPreOrderingTimes(Integer branchID, String language) {

		StringBuilder builder = new StringBuilder("https://api.backend-host.example/api/v1/preorderings/catering");

		MultiValueMap<String, String> parameters = new LinkedMultiValueMap<String, String>();

		if (branchID != null) {
			parameters.add("branchID", String.valueOf(branchID));
		}

		if (language != null) {
			parameters.add("language", language);
		}

		UriComponents uri = UriComponentsBuilder.fromHttpUrl(builder.toString()).queryParams(parameters).build();

		return Arrays
				.asList(this.restTemplate.getForObject(CommonUtil.getDecodeUrl(uri.toUri()), PreOrderSession[].class));
	}

	/**
	 * POSTs the customer ID and slot to the booking endpoint. A reply with no body yields null
	 * rather than false.
	 */
	public Boolean bookPreOrderTimeSlot(Integer customerID, PreOrderTimeSlot preOrderTimeSlot) throws Exception {

		StringBuilder builder = new StringBuilder("https://api.backend-host.example/api/v1/preorderings/bookpreordertimeslot");

		BookPreOrderTimeSlotRequest bookPreOrderTimeSlotRequest = new BookPreOrderTimeSlotRequest();
		bookPreOrderTimeSlotRequest.setCustomerId(customerID);
		bookPreOrderTimeSlotRequest.setPreOrderTimeSlot(preOrderTimeSlot);

		return this.restTemplate.postForObject(builder.toString(), bookPreOrderTimeSlotRequest, Boolean.class);
	}

	/**
	 * Uses a separate endpoint and request type from booking, though the fields sent are the same.
	 */
	public Boolean confirmPreOrderTimeSlot(Integer customerID, PreOrderTimeSlot preOrderTimeSlot) throws Exception {

		StringBuilder builder = new StringBuilder("https://api.backend-host.example/api/v1/preorderings/confirmpreordertimeslot");

		ConfirmPreOrderTimeSlotRequest confirmPreOrderTimeSlotRequest = new ConfirmPreOrderTimeSlotRequest();
		confirmPreOrderTimeSlotRequest.setCustomerId(customerID);
		confirmPreOrderTimeSlotRequest.setPreOrderTimeSlot(preOrderTimeSlot);

		return this.restTemplate.postForObject(builder.toString(), confirmPreOrderTimeSlotRequest, Boolean.class);
	}

}
