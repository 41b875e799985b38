/*
 * Stores and lists idempotency keys on the remote v1 REST API through the injected RestTemplate.
 * Creation wraps an IdempotencyKeyRequest in a create request and posts it. Listing filters by
 * customer id and always returns a list, which is empty when getForObject yields null.
 */
package com.selnenix.core.service.api.v1;

import com.selnenix.core.model.IdempotencyKey;
import com.selnenix.core.paymentgateway.request.IdempotencyKeyRequest;
import com.selnenix.core.request.api.v1.CreateIdempotencyKeyRequest;
import com.selnenix.core.util.CommonUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class IdempotencyKeyService {

	private RestTemplate restTemplate;

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public IdempotencyKey createIdempotencyKey(IdempotencyKeyRequest idempotencyKeyRequest) throws Exception {
		CreateIdempotencyKeyRequest createIdempotencyKeyRequest = new CreateIdempotencyKeyRequest();
		createIdempotencyKeyRequest.setIdempotencyKeyRequest(idempotencyKeyRequest);
		IdempotencyKey newIdempotencyKey = restTemplate.postForObject("https://v1s-api.shopplatform.example/api/v1/idempotencykeys", createIdempotencyKeyRequest, IdempotencyKey.class);
		return newIdempotencyKey;
	}

	public Collection<IdempotencyKey> findIdempotencyKeys(Integer customerId) throws Exception {
		MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
		// customerID is always sent, and String.valueOf makes a null id the text null.
		params.add("customerID", String.valueOf(customerId));
		String itemBaseUrl = "https://v1s-api.shopplatform.example/api/v1/idempotencykeys"; 
		UriComponents uriComponents = UriComponentsBuilder.fromHttpUrl(itemBaseUrl.toString()).queryParams(params).build();
		IdempotencyKey[] result = restTemplate.getForObject(CommonUtil.getDecodeUrl(uriComponents.toUri()), IdempotencyKey[].class);
		List<IdempotencyKey> idempotencyKeys;
		// A null result becomes an empty LinkedList, which callers may add to. A non-null array is
		// wrapped by Arrays.asList as a fixed-size list, so mutability differs between the two
		// cases.
		if (result == null) {
			idempotencyKeys = new LinkedList<IdempotencyKey>();
		} else {
			idempotencyKeys = Arrays.asList(result);
		}
	    return idempotencyKeys;
	}
}
