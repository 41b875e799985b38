/*
 * Reads, creates and updates option groups through a remote REST service and returns the response
 * body as an OptionGroup; setRestTemplate must run before any of these calls.
 */
package com.selnenix.core.service;

import com.selnenix.core.model.OptionGroup;

import org.springframework.web.client.RestTemplate;

public class OptionGroupService {

	private RestTemplate restTemplate;

	public void setRestTemplate(final RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public OptionGroup findById(final Integer id) {
		// The id is concatenated as given, so a null id becomes the text "null" in the path.
		final String uri = "https://api.foodorders.example/rest/optiongroup/" + id;
		return restTemplate.getForObject(uri, OptionGroup.class);
	}

	public OptionGroup insert(final OptionGroup optionGroup) {
		final String uri = "https://api.foodorders.example/rest/optiongroup";
		return restTemplate.postForObject(uri, optionGroup, OptionGroup.class);
	}

	public OptionGroup update(final OptionGroup optionGroup) {
		final String uri = "https://api.foodorders.example/rest/optiongroup/update";
		// Updates go to their own path, distinct from the insert path, both by POST.
		return restTemplate.postForObject(uri, optionGroup, OptionGroup.class);
	}

}
