/*
 * Asks a remote postcode backend whether a postcode is full, or valid, for a company's locale.
 * Each method wraps its arguments in a DTO and posts it through the injected RestTemplate, which
 * setRestTemplate must set first. It then unboxes the Boolean reply.
 */
package com.selnenix.core.service;

import com.selnenix.core.dto.IsFullPostCodeDTO;
import com.selnenix.core.dto.IsPostCodeValidDTO;

import java.util.Locale;

import org.springframework.web.client.RestTemplate;

public class PostCodeAnywhereService {

	private RestTemplate restTemplate;

	private final String POSTCODEANYWHERE_SERVICE_URL = "https://api.backend.example/rest/postcodeanywhere";

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public boolean isFullPostCode(Locale companyLocale, String postcode) throws Exception {
		
		IsFullPostCodeDTO isFullPostCodeDTO = new IsFullPostCodeDTO();
		isFullPostCodeDTO.setCompanyLocale(companyLocale);
		isFullPostCodeDTO.setPostCode(postcode);
		
		final String postcodeAnywhereUrl = POSTCODEANYWHERE_SERVICE_URL + "/" + "is-full-postcode";
		// An empty reply body makes booleanValue throw NullPointerException instead of returning
		// false.
		return restTemplate.postForObject(postcodeAnywhereUrl, isFullPostCodeDTO, Boolean.class).booleanValue();
	}

	public boolean isPostCodeValid(Locale companyLocale, String postCode, String searchFor) {
		
		IsPostCodeValidDTO isPostCodeValidDTO = new IsPostCodeValidDTO();
		isPostCodeValidDTO.setCompanyLocale(companyLocale);
		isPostCodeValidDTO.setPostCode(postCode);
		// searchFor goes to the backend unchanged, along with the postcode and the locale.
		isPostCodeValidDTO.setSearchFor(searchFor);
		
		final String postcodeAnywhereUrl = POSTCODEANYWHERE_SERVICE_URL + "/" + "is-postcode-valid";
		return restTemplate.postForObject(postcodeAnywhereUrl, isPostCodeValidDTO, Boolean.class).booleanValue();
	}
}
