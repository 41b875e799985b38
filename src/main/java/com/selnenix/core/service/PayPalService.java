/*
 * Forwards PayPal payment steps to a backend under one base URL: verifying a payment, fetching a
 * client token and creating a checkout transaction. Most calls go through the injected
 * RestTemplate, so setRestTemplate must come first. createTransaction instead builds its own
 * Apache HttpClient, serializes with Gson and returns the JSON reply as a map. createTransaction2
 * and createTransaction post to the same checkout URL, each with a differently shaped body.
 */
package com.selnenix.core.service;

import com.selnenix.core.paymentgateway.request.paypal.NewPayPalChargeRequest;
import com.selnenix.core.paymentgateway.request.paypal.PayPalChargeRequest;
import com.selnenix.core.request.CreatePayPalPaymentRequest;
import com.selnenix.core.response.PayPalPaymentResponse;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.springframework.web.client.RestTemplate;

public class PayPalService {

	private RestTemplate restTemplate;

	private final String PAYPAL_SERVICE_API_URL = "https://api.backend.example/api/v1/paypal";

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public PayPalPaymentResponse verifyPayPalPayment(CreatePayPalPaymentRequest createPayPalPaymentRequest) throws Exception {
		final String paypalUrl = PAYPAL_SERVICE_API_URL;
		return restTemplate.postForObject(paypalUrl, createPayPalPaymentRequest, PayPalPaymentResponse.class);
	}

	public String getClientTokenWithBranchID(Integer kcId, Integer branchId, Integer customerId, String orderType, String currencyCode) throws Exception {
		// kcId 3 and branchId 7 give ".../paypal/3/client-token/7"; the token comes back as the
		// plain response string.
		final String paypalUrl = PAYPAL_SERVICE_API_URL + "/" + kcId + "/client-token/" + branchId;
		return restTemplate.getForObject(paypalUrl, String.class);
	}

	public String createTransaction2(PayPalChargeRequest payPalChargeRequest) throws Exception {
		final String paypalUrl = PAYPAL_SERVICE_API_URL + "/" + "checkout";
		// Sends the bare charge request, whereas createTransaction sends it wrapped in a
		// NewPayPalChargeRequest.
		return restTemplate.postForObject(paypalUrl, payPalChargeRequest, String.class);
	}
	
	public Map<String, Object> createTransaction(PayPalChargeRequest payPalChargeRequest) throws Exception {
		NewPayPalChargeRequest newPayPalChargeRequest = new NewPayPalChargeRequest();
		newPayPalChargeRequest.setPayPalChargeRequest(payPalChargeRequest);
		
		final String json = new Gson().toJson(newPayPalChargeRequest);
		
		StringBuffer result = new StringBuffer();
		// A new client is built for each call; try-with-resources closes the reader, then the
		// response, then the client.
		try (CloseableHttpClient middlewareHttpClient = HttpClientBuilder.create().build()) {
			HttpPost post = new HttpPost(PAYPAL_SERVICE_API_URL + "/" + "checkout");
			post.setHeader("Content-Type", "application/json");
			post.setEntity(new StringEntity(json, "UTF-8"));
			// No status check happens here, so the body of any response, error or not, is read and
			// parsed.
			try (CloseableHttpResponse response = middlewareHttpClient.execute(post);
					BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"))) {
				String line = "";
				// readLine drops line breaks, so the lines are joined with nothing between them;
				// JSON does not depend on those breaks.
				while((line = reader.readLine()) != null){
					result.append(line);
				}
			}
		}
		// Parsing into a raw Map gives Gson's default types: objects as maps, arrays as lists,
		// numbers as Double and true/false as Boolean.
		Map<String, Object> resultParam = new Gson().fromJson(String.valueOf(result), Map.class);
		Boolean success = (Boolean) resultParam.get("success");
		
		return resultParam;
	}

}
