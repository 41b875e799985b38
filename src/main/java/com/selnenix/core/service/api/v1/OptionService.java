/*
 * Client for the remote options resource. Single lookups and deletes put the ID in the path, the
 * list query builds optional query parameters, and create and update wrap the Option in a request
 * object. All calls share the RestTemplate given to setRestTemplate, which must be set first.
 */
package com.selnenix.core.service.api.v1;

import com.selnenix.core.model.Option;
import com.selnenix.core.request.api.v1.CreateOptionRequest;
import com.selnenix.core.request.api.v1.UpdateOptionRequest;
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

public class OptionService {
	
	private RestTemplate restTemplate;

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public Option findOptionByID(Integer optionID) throws Exception {
		StringBuilder builder = new StringBuilder("https://api.backend-host.example/api/v1/options/" + optionID);

		return this.restTemplate.getForObject(builder.toString(), Option.class);
	}

	/**
	 * Either filter may be null, and a null filter is left out of the query; with both null the
	 * bare collection URL is requested.
	 */
	public Collection<Option> findOptionsByOptionGroupID(Integer optionGroupID, Integer active) {

		StringBuilder builder = new StringBuilder("https://api.backend-host.example/api/v1/options");

		MultiValueMap<String, String> parameters = new LinkedMultiValueMap<String, String>();
		if (optionGroupID != null) {
			parameters.add("optionGroupID", String.valueOf(optionGroupID));
		}

		if (active != null) {
			parameters.add("active", String.valueOf(active));
		}

		// LinkedMultiValueMap keeps insertion order, so optionGroupID=5 and active=1 yield
		// .../options?optionGroupID=5&active=1.
		UriComponents uri = UriComponentsBuilder.fromHttpUrl(builder.toString()).queryParams(parameters).build();

		// Arrays.asList wraps the array in a fixed-size list, so add or remove throws
		// UnsupportedOperationException. A null response body makes asList throw
		// NullPointerException.
		return Arrays.asList(this.restTemplate.getForObject(CommonUtil.getDecodeUrl(uri.toUri()), Option[].class));
	}

	public Option createOption(Option option) {

		StringBuilder builder = new StringBuilder("https://api.backend-host.example/api/v1/options");

		CreateOptionRequest createOptionRequest = new CreateOptionRequest();
		createOptionRequest.setOption(option);

		return this.restTemplate.postForObject(builder.toString(), createOptionRequest, Option.class);
	}

	public Option updateOption(Option option) {

		StringBuilder builder = new StringBuilder("https://api.backend-host.example/api/v1/options");

		UpdateOptionRequest updateOptionRequest = new UpdateOptionRequest();
		updateOptionRequest.setOption(option);

		HttpEntity<UpdateOptionRequest> requestEntity = new HttpEntity<>(updateOptionRequest);

		// exchange is used instead of put so that the server's response body can be returned as
		// the updated Option.
		ResponseEntity<Option> response = this.restTemplate.exchange(builder.toString(), HttpMethod.PUT, requestEntity,
				Option.class);

		return response.getBody();
	}

	public void deleteOptionByID(Integer optionID) {

		StringBuilder builder = new StringBuilder("https://api.backend-host.example/api/v1/options/" + optionID);

		this.restTemplate.delete(builder.toString());
	}

}
