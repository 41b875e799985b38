/*
 * Reads city lists from the remote v1 REST API through an injected RestTemplate, which
 * setRestTemplate must supply before any lookup. Each method builds a query URL by concatenation,
 * maps the JSON array reply to City[] and wraps it with Arrays.asList.
 */
package com.selnenix.core.service.api.v1;

import com.selnenix.core.model.City;

import java.util.Arrays;
import java.util.Collection;

import org.springframework.web.client.RestTemplate;

public class CityService {

	private RestTemplate restTemplate;

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public Collection<City> getCitiesFromCompany(int companyId) throws Exception {
		String citiesUrl = "https://v1s-api.shopplatform.example/api/v1/cities?companyID="	+ companyId;
		City[] cities = restTemplate.getForObject(citiesUrl, City[].class);
		// Arrays.asList gives a fixed-size list backed by the array, so callers can replace
		// elements, but add or remove throws UnsupportedOperationException.
		return Arrays.asList(cities);
	}

	public Collection<City> getCitiesFromCountry(int countryId) throws Exception {
		String citiesUrl = "https://v1s-api.shopplatform.example/api/v1/cities?countryID="	+ countryId;
		City[] cities = restTemplate.getForObject(citiesUrl, City[].class);
		return Arrays.asList(cities);
	}

	public Collection<City> getCitiesFromCountryAndCompany(int countryId, int companyId) throws Exception {
		String citiesUrl = "https://v1s-api.shopplatform.example/api/v1/cities?countryID="	+ countryId + "&companyID="	+ companyId;
		City[] cities = restTemplate.getForObject(citiesUrl, City[].class);
		return Arrays.asList(cities);
	}
}
