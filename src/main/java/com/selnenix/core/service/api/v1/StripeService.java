/*
 * Forwards Stripe operations to the backend's stripe endpoints and turns the replies into Stripe
 * SDK types or plain maps. The calls that go through the injected RestTemplate need
 * setRestTemplate first; payment-method replies are fetched as strings and parsed with Gson, while
 * customer lookups and updates are decoded by the RestTemplate itself. Payment intents, setup
 * intents and customer creation skip the RestTemplate: each serialises its request with Gson,
 * posts it with a fresh Apache HttpClient and parses the reply into a LinkedHashMap. Optional IDs
 * and limits travel as query parameters, Stripe IDs in the path.
 */
package com.selnenix.core.service.api.v1;

import com.selnenix.core.paymentgateway.request.stripe.StripeCustomerPaymentMethodRequest;
import com.selnenix.core.paymentgateway.request.stripe.StripeCustomerRequest;
import com.selnenix.core.paymentgateway.request.stripe.StripePaymentIntentRequest;
import com.selnenix.core.request.api.v1.CreateStripeCustomerPaymentMethodRequest;
import com.selnenix.core.request.api.v1.CreateStripeCustomerRequest;
import com.selnenix.core.request.api.v1.CreateStripePaymentIntentRequest;
import com.selnenix.core.request.api.v1.CreateStripeSetupIntentRequest;
import com.selnenix.core.request.api.v1.UpdateStripeCustomerRequest;
import com.selnenix.core.util.CommonUtil;
import com.google.gson.Gson;
import com.stripe.android.model.Customer;
import com.stripe.android.model.PaymentMethod;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class StripeService {
	/**
	 * Stays null until setRestTemplate is called; the methods that use it fail with a
	 * NullPointerException before then, while the three HttpClient-based posts do not depend on
	 * it.
	 */
	private RestTemplate restTemplate;
	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}
	
	public PaymentMethod findStripePaymentMethod(String stripePaymentMethodID, Integer paymentMethodID) throws Exception {
		String url = "https://rest.backend.example/api/v1/stripe/paymentmethods/"+stripePaymentMethodID;
		MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
		// Added without a null check, so a null paymentMethodID is sent as paymentMethodID=null,
		// because String.valueOf renders a null object as that text.
		params.add("paymentMethodID", String.valueOf(paymentMethodID));
		UriComponents resourceUrl = UriComponentsBuilder.fromHttpUrl(url.toString()).queryParams(params).build();
		// Read with Gson: Jackson finds no constructor it can use in the SDK's PaymentMethod.
		return new Gson().fromJson(restTemplate.getForObject(CommonUtil.getDecodeUrl(resourceUrl.toUri()), String.class), PaymentMethod.class);
	}

	public PaymentMethod createStripeCustomerPaymentMethod(String customerID, StripeCustomerPaymentMethodRequest stripeCustomerPaymentMethodRequest) throws Exception {
		String url = "https://rest.backend.example/api/v1/stripe/customers/"+customerID+"/paymentmethods";
		// The caller's request is wrapped in the create request, and that wrapper is what
		// RestTemplate posts as the body; the customer ID goes in the path.
		CreateStripeCustomerPaymentMethodRequest createStripeCustomerPaymentMethodRequest = new CreateStripeCustomerPaymentMethodRequest();
		createStripeCustomerPaymentMethodRequest.setStripeCustomerPaymentMethodRequest(stripeCustomerPaymentMethodRequest);
		// Read with Gson: Jackson finds no constructor it can use in the SDK's PaymentMethod.
		return new Gson().fromJson(restTemplate.postForObject(url, createStripeCustomerPaymentMethodRequest, String.class), PaymentMethod.class);
	}

	public List<PaymentMethod> findCustomerPaymentMethods(String customerID, Integer paymentMethodID, Integer limit) throws Exception {
		String url = "https://rest.backend.example/api/v1/stripe/customers/"+customerID+"/paymentmethods";
		MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
		// Both query parameters are optional and added only when non-null; with limit 3 and no
		// paymentMethodID the query is just limit=3.
		if(paymentMethodID != null){	   
			params.add("paymentMethodID", String.valueOf(paymentMethodID));	
		}
		if(limit != null){	   
			params.add("limit", String.valueOf(limit));	
		}
		UriComponents resourceUrl = UriComponentsBuilder.fromHttpUrl(url.toString()).queryParams(params).build();
		// Read with Gson: Jackson finds no constructor it can use in the SDK's PaymentMethod.
		return Arrays.asList(new Gson().fromJson(restTemplate.getForObject(CommonUtil.getDecodeUrl(resourceUrl.toUri()), String.class), PaymentMethod[].class));
	}
	
	public void deleteStripePaymentMethod(String stripePaymentMethodID, Integer paymentMethodID) throws Exception {
		StringBuilder url = new StringBuilder("https://rest.backend.example/api/v1/stripe/paymentmethods/"+stripePaymentMethodID);
		MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
		// The paymentMethodID parameter is omitted when null, leaving only the path with the
		// Stripe payment method ID.
		if(paymentMethodID != null){	   
			params.add("paymentMethodID", String.valueOf(paymentMethodID));	
		}
		UriComponents resourceUrl = UriComponentsBuilder.fromHttpUrl(url.toString()).queryParams(params).build();
		restTemplate.delete(CommonUtil.getDecodeUrl(resourceUrl.toUri()));
	}

	public LinkedHashMap createPaymentIntent(StripePaymentIntentRequest stripePaymentIntentRequest) throws Exception {
		CreateStripePaymentIntentRequest request = new CreateStripePaymentIntentRequest();
		request.setStripePaymentIntentRequest(stripePaymentIntentRequest);
		Gson gson = new Gson();
		// The same Gson instance writes the request JSON here and parses the reply at the end.
		String input = gson.toJson(request);
		// A new client is built on every call and closed when the call ends.
		try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
		String url = "https://rest.backend.example/api/v1/stripe/paymentintents";
		HttpPost httpPost = new HttpPost(url);
		httpPost.setHeader("Content-Type", "application/json");
		// The JSON is encoded as UTF-8, the same charset the reply is read with.
		StringEntity entity = new StringEntity(input, "UTF-8");
		httpPost.setEntity(entity);
		// The body is read whatever the status code, so an error reply is parsed into the map the
		// same way as a success.
		HttpResponse response = client.execute(httpPost);
		BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent(),"UTF-8"));
		String line = "";
		StringBuffer buffer = new StringBuffer();
		// readLine drops line breaks, so the lines are joined with nothing between them; JSON
		// needs no line breaks outside its strings, so the parsed result is the same.
		while((line = rd.readLine()) != null) {
            buffer.append(line);
        }
		// Gson fills a raw LinkedHashMap, so JSON numbers come back as Double and nested objects
		// as Gson's own map type, not as LinkedHashMap.
		return gson.fromJson(String.valueOf(buffer), LinkedHashMap.class);
		}
	}
	
	/**
	 * Sends only the payment method ID, wrapped in the setup-intent request and serialised by
	 * Gson, and follows the same post-and-read steps as createPaymentIntent.
	 */
	public LinkedHashMap createSetupIntent(Integer paymentMethodID) throws Exception {
		CreateStripeSetupIntentRequest stripeSetupIntentRequest = new CreateStripeSetupIntentRequest();
		stripeSetupIntentRequest.setPaymentMethodId(paymentMethodID);
		Gson gson = new Gson();
		String input = gson.toJson(stripeSetupIntentRequest);
		// As in createPaymentIntent, the client lives only for this call and is closed by
		// try-with-resources even when reading the reply throws.
		try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
		String url = "https://rest.backend.example/api/v1/stripe/setupintents";
		HttpPost httpPost = new HttpPost(url);
		httpPost.setHeader("Content-Type", "application/json");
		StringEntity entity = new StringEntity(input, "UTF-8");
		httpPost.setEntity(entity);
		HttpResponse response = client.execute(httpPost);
		BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent(),"UTF-8"));
		String line = "";
		StringBuffer buffer = new StringBuffer();
		while((line = rd.readLine()) != null) {
            buffer.append(line);
        }
		return gson.fromJson(String.valueOf(buffer), LinkedHashMap.class);
		}
	}
	
	public LinkedHashMap findStripeCustomer(String customerID, Integer paymentMethodID) throws Exception {
		String url = "https://rest.backend.example/api/v1/stripe/customers/"+customerID;
		MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
		// paymentMethodID is always added, so a null one is sent as the text null.
		params.add("paymentMethodID", String.valueOf(paymentMethodID));
		UriComponents resourceUrl = UriComponentsBuilder.fromHttpUrl(url.toString()).queryParams(params).build();
		// The RestTemplate's own converter decodes the JSON reply into a raw LinkedHashMap, unlike
		// the Gson path used for payment methods.
		return restTemplate.getForObject(CommonUtil.getDecodeUrl(resourceUrl.toUri()), LinkedHashMap.class);
	}

	/**
	 * Posts the customer request with a fresh HttpClient like the intent methods, and returns the
	 * created customer as a map rather than as an SDK Customer.
	 */
	public LinkedHashMap createStripeCustomer(StripeCustomerRequest stripeCustomerRequest) throws Exception {
		CreateStripeCustomerRequest request = new CreateStripeCustomerRequest();
		request.setStripeCustomerRequest(stripeCustomerRequest);
		Gson gson = new Gson();
		String input = gson.toJson(request);
		try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
		String url = "https://rest.backend.example/api/v1/stripe/customers";
		HttpPost httpPost = new HttpPost(url);
		httpPost.setHeader("Content-Type", "application/json");
		StringEntity entity = new StringEntity(input, "UTF-8");
		httpPost.setEntity(entity);
		HttpResponse response = client.execute(httpPost);
		BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent(),"UTF-8"));
		String line = "";
		StringBuffer buffer = new StringBuffer();
		while((line = rd.readLine()) != null) {
            buffer.append(line);
        }
		return gson.fromJson(String.valueOf(buffer), LinkedHashMap.class);
		}
	}

	public Customer updateStripeCustomer(StripeCustomerRequest stripeCustomerRequest) throws Exception {
		UpdateStripeCustomerRequest updateStripeCustomerRequest = new UpdateStripeCustomerRequest();
		updateStripeCustomerRequest.setStripeCustomerRequest(stripeCustomerRequest);
		String url = "https://rest.backend.example/api/v1/stripe/customers";
		HttpEntity<UpdateStripeCustomerRequest> requestEntity = new HttpEntity<>(updateStripeCustomerRequest);
		// exchange with PUT is used because put returns nothing; the reply body is decoded
		// straight into the SDK Customer by the RestTemplate.
		ResponseEntity<Customer> responseEntity = restTemplate.exchange(url, HttpMethod.PUT, requestEntity, Customer.class);
		return responseEntity.getBody();
	}
	
	

}
