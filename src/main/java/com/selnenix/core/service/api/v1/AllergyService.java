/*
 * Wraps the allergy endpoints of a remote REST API through an injected RestTemplate, which
 * setRestTemplate must supply before any call. Single reads and deletes put the ID in the path,
 * and the listing sends companyID as a query parameter. Create posts a CreateAllergyRequest
 * wrapper. Update sends an UpdateAllergyRequest with PUT to the allergy's own path and returns the
 * body of the response.
 */
package com.selnenix.core.service.api.v1;

import com.selnenix.core.model.Allergy;
import com.selnenix.core.request.api.v1.CreateAllergyRequest;
import com.selnenix.core.request.api.v1.UpdateAllergyRequest;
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

public class AllergyService {

	private RestTemplate restTemplate;
	
	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public Allergy findAllergyByID(Integer allergyID) {
    	
    	String ENDPOINT = "https://api.backend.example/api/v1/allergies/" + allergyID;
    	
    	Allergy allergy = restTemplate.getForObject(ENDPOINT, Allergy.class);
    	
    	return allergy;
    }
    
    public Collection<Allergy> findAllergiesByCompanyID(Integer companyID) throws Exception{
    	
       	StringBuilder allergiesUrl = new StringBuilder("https://api.backend.example/api/v1");
    	
    	allergiesUrl.append("/allergies");
    	
    	// LinkedMultiValueMap keeps insertion order, so companyID 3 gives ?companyID=3; a null
    	// companyID is sent as the text "null" because String.valueOf renders null that way.
    	MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
    	
    	params.add("companyID", String.valueOf(companyID));
    	
        UriComponents uriComponents = UriComponentsBuilder.fromHttpUrl(allergiesUrl.toString()).queryParams(params).build();
        
       	Allergy[] allergies = restTemplate.getForObject(CommonUtil.getDecodeUrl(uriComponents.toUri()), Allergy[].class);
    	
       	Collection<Allergy> allergiesCollection = Arrays.asList(allergies);
       			
    	return allergiesCollection;
    }
    
    public Allergy createAllergy(Allergy allergy) {
    	
    	StringBuilder allergiesUrl = new StringBuilder("https://api.backend.example/api/v1");
    	
    	allergiesUrl.append("/allergies");
    	
    	CreateAllergyRequest createAllergyRequest = new CreateAllergyRequest();
    	
    	createAllergyRequest.setAllergy(allergy);
    	
    	// The result is the allergy the server returns, not the argument object.
    	allergy = restTemplate.postForObject(allergiesUrl.toString(), createAllergyRequest, Allergy.class);
    	
    	return allergy;
    }
    
    public Allergy updateAllergy(Allergy allergy) {
    	
    	// The ID is read from the allergy, so a null allergy throws NullPointerException before
    	// any request is sent.
    	String ENDPOINT = "https://api.backend.example/api/v1/allergies/" + allergy.getId();
    	
       	UpdateAllergyRequest updateAllergyRequest = new UpdateAllergyRequest();
    	
       	updateAllergyRequest.setAllergy(allergy);
       	
       	HttpEntity<UpdateAllergyRequest> requestEntity = new HttpEntity<UpdateAllergyRequest>(updateAllergyRequest);
       	
    	// exchange is used instead of put so the response body can be read back; getBody is null
    	// when the server sends no body.
    	ResponseEntity<Allergy> responseEntity = restTemplate.exchange(ENDPOINT, HttpMethod.PUT, requestEntity, Allergy.class);
    	
    	allergy = responseEntity.getBody();
       	
    	return allergy;
    }
    
    public void deleteAllergyByID(Integer allergyID) {
    	
    	String ENDPOINT = "https://api.backend.example/api/v1/allergies/" + allergyID;
    	
    	restTemplate.delete(ENDPOINT);
    	
    }
}
