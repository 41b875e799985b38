/*
 * Fetches areas for a city, optionally narrowed to a company, from a remote REST API via the
 * RestTemplate injected by setRestTemplate.
 */
package com.selnenix.core.service.api.v1;

import com.selnenix.core.model.Area;

import java.util.Arrays;
import java.util.Collection;

import org.springframework.web.client.RestTemplate;

public class AreaService {

	private RestTemplate restTemplate;
	
	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}
	
	public Collection<Area> getAreasFromCity(int cityID) throws Exception {
		
		// The int ID cannot be null, so the URL always carries a number, e.g. cityID 4 gives
		// ?cityID=4.
		String ENDPOINT = "https://api.backend.example/api/v1/areas?cityID=" + cityID;
		
    	Area[] areas = restTemplate.getForObject(ENDPOINT, Area[].class);
    	
    	Collection<Area> collectionAreas = Arrays.asList(areas); 
        
    	return collectionAreas;
	}
	
	public Collection<Area> getAreasFromCompanyAndCity(int companyID, int cityID) throws Exception {
		
		// Parameters go in the order companyID, then cityID, e.g. (2, 9) gives
		// ?companyID=2&cityID=9.
		String ENDPOINT = "https://api.backend.example/api/v1/areas?companyID=" + companyID + "&cityID=" + cityID;
		
		Area[] areas = restTemplate.getForObject(ENDPOINT, Area[].class);    	
    	
    	Collection<Area> collectionAreas = Arrays.asList(areas); 
        
    	return collectionAreas;
	}

}
