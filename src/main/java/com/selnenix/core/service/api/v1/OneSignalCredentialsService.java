/*
 * Wraps the remote onesignalcredentials REST resource in four blocking calls: fetch by ID, create,
 * update and delete. All four go through the one shared RestTemplate. Create and update wrap the
 * model in a request object before sending it, while fetch and delete carry the ID in the URL
 * path. setRestTemplate must run before any other method, because each one dereferences the field.
 */
package com.selnenix.core.service.api.v1;

import com.selnenix.core.model.OneSignalCredentials;
import com.selnenix.core.request.api.v1.CreateOneSignalCredentialsRequest;
import com.selnenix.core.request.api.v1.UpdateOneSignalCredentialsRequest;

import org.springframework.web.client.RestTemplate;

public class OneSignalCredentialsService {
	
	/**
	 * Left null until setRestTemplate is called, and every request goes through this instance.
	 */
	private RestTemplate restTemplate;

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public OneSignalCredentials findOneSignalCredentialsByID(Integer oneSignalCredentialsID) {

		// The ID is appended by string concatenation, so a null ID produces a path ending in the
		// text "null".
		StringBuilder builder = new StringBuilder("https://api.backend-host.example/api/v1/onesignalcredentials/" + oneSignalCredentialsID);

		return this.restTemplate.getForObject(builder.toString(), OneSignalCredentials.class);
	}

	public OneSignalCredentials createOneSignalCredentials(OneSignalCredentials oneSignalCredentials) {
		
		StringBuilder builder = new StringBuilder("https://api.backend-host.example/api/v1/onesignalcredentials");
		
		CreateOneSignalCredentialsRequest createOneSignalCredentialsRequest = new CreateOneSignalCredentialsRequest();
		createOneSignalCredentialsRequest.setOneSignalCredentials(oneSignalCredentials);

		return this.restTemplate.postForObject(builder.toString(), createOneSignalCredentialsRequest, OneSignalCredentials.class);
	}

	public void deleteOneSignalCredentialsByID(Integer oneSignalCredentialsID) {

		StringBuilder builder = new StringBuilder("https://api.backend-host.example/api/v1/onesignalcredentials/" + oneSignalCredentialsID);

		this.restTemplate.delete(builder.toString());
	}

	public void updateOneSignalCredentials(OneSignalCredentials oneSignalCredentials) {
		
		StringBuilder builder = new StringBuilder("https://api.backend-host.example/api/v1/onesignalcredentials");
		
		UpdateOneSignalCredentialsRequest updateOneSignalCredentialsRequest = new UpdateOneSignalCredentialsRequest();
		updateOneSignalCredentialsRequest.setOneSignalCredentials(oneSignalCredentials);

		// RestTemplate.put discards any response body, so the caller gets no view of what the
		// server stored.
		this.restTemplate.put(builder.toString(), updateOneSignalCredentialsRequest, OneSignalCredentials.class);
	}

}
