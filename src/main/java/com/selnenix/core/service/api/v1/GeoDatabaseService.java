/*
 * Reads geographic reference data from the remote v1 REST API through the injected RestTemplate,
 * which setRestTemplate sets beforehand. Each kind of record (countries, cities, areas, zip codes
 * and zipcodes2) has a lookup by id in the path and a search that appends a caller-built parameter
 * map as the query. Searches map the JSON array reply to a fixed-size list.
 */
package com.selnenix.core.service.api.v1;

import com.selnenix.core.model.Area;
import com.selnenix.core.model.City;
import com.selnenix.core.model.Country;
import com.selnenix.core.model.ZipCode;
import com.selnenix.core.model.ZipCode2;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class GeoDatabaseService {

	private RestTemplate restTemplate;
	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}
	
	/**
	 * The id is concatenated into the path, so country 12 is read from countries/12.
	 */
	public Country findCountryByID(Integer id) {
		String url = "https://v1s-api.shopplatform.example/api/v1/countries/" + id; 
		Country country = restTemplate.getForObject(url, Country.class);
		return country;
	}
	
	/**
	 * The caller owns the filter names: every key and value in params becomes a query parameter,
	 * so a map holding name=Spain gives countries?name=Spain. The URI goes to RestTemplate as
	 * built, without the CommonUtil.getDecodeUrl step that the other services here use.
	 */
	public Collection<Country> findCountries(MultiValueMap<String, String> params) {
		StringBuilder itemBaseUrl = new StringBuilder("https://v1s-api.shopplatform.example/api/v1/countries"); 
		UriComponents uriComponents = UriComponentsBuilder.fromHttpUrl(itemBaseUrl.toString()).queryParams(params).build();
		Country[] score = restTemplate.getForObject(uriComponents.toUri(), Country[].class);
		return Arrays.asList(score);
	}
	
	public City findCityByID(Integer id) {
		String url = "https://v1s-api.shopplatform.example/api/v1/cities/" + id; 
		City city = restTemplate.getForObject(url, City.class);
		return city;
	}
	
	/**
	 * Follows the same pattern as findCountries: params go straight into the query of the cities
	 * URL.
	 */
	public Collection<City> findCities(MultiValueMap<String, String> params) {
		StringBuilder itemBaseUrl = new StringBuilder("https://v1s-api.shopplatform.example/api/v1/cities"); 
		UriComponents uriComponents = UriComponentsBuilder.fromHttpUrl(itemBaseUrl.toString()).queryParams(params).build();
		City[] city = restTemplate.getForObject(uriComponents.toUri(), City[].class);
		return Arrays.asList(city);
	}
	
	public Area findAreaByID(Integer id) {
		String url = "https://v1s-api.shopplatform.example/api/v1/areas/" + id; 
		Area area = restTemplate.getForObject(url, Area.class);
		return area;
	}
	
	public Collection<Area> findAreas(MultiValueMap<String, String> params) {
		StringBuilder itemBaseUrl = new StringBuilder("https://v1s-api.shopplatform.example/api/v1/areas"); 
		UriComponents uriComponents = UriComponentsBuilder.fromHttpUrl(itemBaseUrl.toString()).queryParams(params).build();
		Area[] score = restTemplate.getForObject(uriComponents.toUri(), Area[].class);
		return Arrays.asList(score);
	}
	
	public ZipCode findZipCodeByID(Integer id) {
		String url = "https://v1s-api.shopplatform.example/api/v1/zipcodes/" + id; 
		ZipCode zipCode = restTemplate.getForObject(url, ZipCode.class);
		return zipCode;
	}
	
	public Collection<ZipCode> findZipCodes(MultiValueMap<String, String> params) {
		StringBuilder itemBaseUrl = new StringBuilder("https://v1s-api.shopplatform.example/api/v1/zipcodes"); 
		UriComponents uriComponents = UriComponentsBuilder.fromHttpUrl(itemBaseUrl.toString()).queryParams(params).build();
		ZipCode[] score = restTemplate.getForObject(uriComponents.toUri(), ZipCode[].class);
		return Arrays.asList(score);
	}
	
	/**
	 * Returns a full ZipCode2 object, while findZipCodes2 below returns only strings.
	 */
	public ZipCode2 findZipCode2ByID(Integer id) {
		String url = "https://v1s-api.shopplatform.example/api/v1/zipcodes2/" + id; 
		ZipCode2 zipCode2 = restTemplate.getForObject(url, ZipCode2.class);
		return zipCode2;
	}
	
	public List<String> findZipCodes2(MultiValueMap<String, String> params) {
		StringBuilder itemBaseUrl = new StringBuilder("https://v1s-api.shopplatform.example/api/v1/zipcodes2"); 
		UriComponents uriComponents = UriComponentsBuilder.fromHttpUrl(itemBaseUrl.toString()).queryParams(params).build();
		// The search reply is mapped to plain strings rather than ZipCode2 objects, so callers get
		// values, not full records.
		String[] zipCodes2 = restTemplate.getForObject(uriComponents.toUri(), String[].class);
		return Arrays.asList(zipCodes2);
	}
}
