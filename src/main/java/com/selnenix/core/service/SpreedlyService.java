/*
 * Charges a stored payment method through the Spreedly gateway API and checks whether an order's
 * transaction id already appears among the gateway's transactions. The branch's Spreedly settings
 * supply the credentials and the gateway token. Both calls build Basic-auth JSON headers with
 * createHeaders, send one request through a new RestTemplate stored in the shared field, and turn
 * the JSON reply or the thrown exception into a completion-handler object. The purchase sends the
 * order's transaction id as order_id, which is what the lookup later matches on.
 */
package com.selnenix.core.service;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.CompletionHandlerIsAlreadyProcessedOrder;
import com.selnenix.core.model.CompletionHandlerSpreedly;
import com.selnenix.core.model.Customer;
import com.selnenix.core.model.CustomerOrder;
import com.selnenix.core.paymentgateway.Spreedly;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.Collections;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.util.Util;

public class SpreedlyService {
	
	// ===============================================================================================================================================================================================================
	// SETTING UP THE BASIC AUTHENTICATION REST API TEMPLATE - SERVICE PROPERTIES START HERE
	// ===============================================================================================================================================================================================================
	private RestTemplate restTemplate;

	public SpreedlyService(){}

	// setter
	public void setRestTemplate(RestTemplate restTemplate){	
		// Both request methods assign a new RestTemplate to this field before calling, so an
		// instance set here is replaced by the first Spreedly call.
		this.restTemplate = restTemplate;
	}

	/**
	 * Joins environmentKey and accessKey with a colon, encodes the result as UTF-8 and then
	 * Base64, and prefixes it with "Basic ". For example, key "k" and secret "s" give "Basic "
	 * plus the Base64 of "k:s".
	 */
	private HttpHeaders createHeaders(final String environmentKey, final String accessKey) {
		HttpHeaders headers = new HttpHeaders(){
			{
				byte[] encodedAuthKey = Base64.encodeBase64(
						(environmentKey + ":" + accessKey).getBytes(Charset.forName("UTF-8")));
				// Base64 output is plain ASCII, so the platform default charset turns it back into
				// the same text.
				String authBasicHeader = "Basic " + new String(encodedAuthKey);
				set("Authorization", authBasicHeader);
			}};
			return headers;
	}
	// ===============================================================================================================================================================================================================
	// SETTING UP THE BASIC AUTHENTICATION REST API TEMPLATE - SERVICE PROPERTIES END HERE
	// ===============================================================================================================================================================================================================

	// ===============================================================================================================================================================================================================
	// REST API USE -- SERVICE BEHAVIOR START HERE
	// ===============================================================================================================================================================================================================


	// ===============================================================================================================================================================================================================
	// BEGIN CREDIT CARD CHECKOUT BEHAVIOR USING A PAYMENT METHOD TOKEN METHOD CALL
	// ===============================================================================================================================================================================================================
	public CompletionHandlerSpreedly makeTransactionWithPaymentMethodToken(String paymentMethodToken, CustomerOrder customerOrder, Customer customer, Branch branch, Company company) {
		// 0. Initialize
		String statusErrorMessage = "";
		// This and the header building sit outside the try blocks, so a null branch or Spreedly
		// value reaches the caller as an exception.
		Spreedly spreedly = (Spreedly)branch.getSpreedly();

		// 1. Build HTTP Request
		JSONObject wrapper = new JSONObject();
		JSONObject postObject = new JSONObject();
		// A JSONException here is only printed, and the request is still sent with whatever fields
		// were added.
		try {
			// 1.1 Prepare the JSON request payload (amount in minor currency units)
			postObject.put("payment_method_token", paymentMethodToken);
			// Converts to minor units by multiplying by 100 and truncating with intValue, e.g.
			// 19.99 becomes "1999" and 12.345 becomes "1234".
			postObject.put("amount", String.valueOf(customerOrder.getSubTotal().multiply(new BigDecimal(100)).intValue()));
			postObject.put("currency_code", Util.getCompanyCurrency(company));
			postObject.put("order_id", customerOrder.getTransId());
			postObject.put("email", customer.getEmail());
			wrapper.put("transaction", postObject);
		}
		catch (JSONException e) { e.printStackTrace(); }


		// 1.2 CONFIGURE THE REST API CALL WITH HTTPREQUEST TO INCLUDE THE ACCEPT AND CONTENT-TYPE HEADERS AND THE REQUEST PAYLOAD DATA BODY
		HttpHeaders headers = createHeaders((String)spreedly.getEnvironmentKey(), (String)spreedly.getAccessSecret());
		headers.setAccept(Collections.singletonList(new MediaType("application", "json")));
		headers.setContentType(new MediaType("application", "json"));
		HttpEntity<String> entity = new HttpEntity<String>(wrapper.toString(), headers);

		
		try {
			// 2. Return HTTP Response
			restTemplate = new RestTemplate();
			((SimpleClientHttpRequestFactory) restTemplate.getRequestFactory()).setConnectTimeout(64000);
			String url = "https://core.spreedly.com/v1/gateways/"+spreedly.getPaymentGatewayToken()+"/purchase.json";
			
			// 2.1 CALL THE REST API - POST
			ResponseEntity<String> responses = restTemplate.postForEntity((String) url, entity, String.class);

			// 2.2 PARSE THE TRANSACTION AND ITS RESPONSE MESSAGE FROM THE HTTP RESPONSE BODY
			if (responses!=null){
				String responseMessage = "";
				// Starts empty, so a parse failure before the transaction object is read leaves
				// length 0 and yields a failed handler.
				JSONObject response = new JSONObject();
				try {
					JSONObject xmltransaction = new JSONObject(responses.getBody());
					response = xmltransaction.getJSONObject("transaction");
					JSONObject responseElement = response.getJSONObject("response");
					// With org.json, getString throws for a missing key instead of returning null,
					// so a reply without a message goes to the catch below.
					if (responseElement.getString("message") != null)
						responseMessage = responseElement.getString("message");

				}catch (JSONException err) {
					err.printStackTrace();
				}

				// True means only that a transaction object was parsed: if the body has
				// "transaction" but no "response", the result is still true with an empty message.
				if (response.length()>0) return new CompletionHandlerSpreedly(response, true, null, responseMessage);
				else return new CompletionHandlerSpreedly(null, false, null, "");
			}else{
				return new CompletionHandlerSpreedly(null, false, null, "");
			}
		}catch (HttpClientErrorException he) {

			// 3. HANDLE HTTP CLIENT ERROR RESPONSE FROM SERVER
			he.printStackTrace();
			HttpStatus errorStatusCode = he.getStatusCode();

			// Maps known status codes to readable messages; any other status leaves the message
			// empty.
			if(errorStatusCode.value() == 401){
				statusErrorMessage = "Unable to authenticate using the given environment_key and access_token.";
			}else if(errorStatusCode.value() == 402){
				statusErrorMessage = "Your environment has not been activated for real transactions with real payment methods.";
			}else if(errorStatusCode.value() == 404){
				statusErrorMessage = "Unable to find the specified gateway.";
			}else if(errorStatusCode.value() == 408){
				statusErrorMessage = "408 Request Timeout";
			}else if(errorStatusCode.value() == 422){
				statusErrorMessage = "You may not change the gateway_type of a gateway.";
			}else if(errorStatusCode.value() == 429){
				statusErrorMessage = "429 Too Many Requests";
			}else if(errorStatusCode.value() == 503){
				statusErrorMessage = "503 Service Unavailable";
			}

			// The Error wraps the exception's cause, which may be null.
			return new CompletionHandlerSpreedly(null, false, new Error(he.getCause()), statusErrorMessage);
		}catch (Exception e) {
			e.printStackTrace();
			statusErrorMessage = e.getMessage();
			return new CompletionHandlerSpreedly(null, false, new Error(e.getCause()), statusErrorMessage);
		}

	}

	/**
	 * Compares each returned transaction's order_id with customerorder.getTransId(). The status is
	 * 1 if the match succeeded, 2 if it did not, and 0 if nothing matched; it is null when parsing
	 * or the request fails.
	 */
	public CompletionHandlerIsAlreadyProcessedOrder isAlreadyProcessedOrderWithTransactionId(String orderTransactionId, CustomerOrder customerorder, Customer customer, Branch branch) {
		Spreedly spreedly = (Spreedly)branch.getSpreedly();
		
		HttpHeaders headers = createHeaders((String)spreedly.getEnvironmentKey(), (String)spreedly.getAccessSecret());
		headers.setAccept(Collections.singletonList(new MediaType("application", "json")));
		headers.setContentType(new MediaType("application", "json"));

		try {
			// 1. Return HTTP Response
			restTemplate = new RestTemplate();
			// Only the list returned by this one request is searched, requested in descending
			// order.
			String url = "https://core.spreedly.com/v1/gateways/"+spreedly.getPaymentGatewayToken()+"/transactions.json?order=desc";
			
			// 1.1 CALL THE REST API - GET
			ResponseEntity<String> responses = restTemplate.exchange((String) url, HttpMethod.GET, new HttpEntity<Object>(headers), String.class);
			
			// 1.2 SEARCH THE RETURNED TRANSACTIONS FOR THE ORDER'S TRANSACTION ID
			if (responses!=null){
				// This parse sits outside the inner try, so a malformed body is handled by the
				// generic catch instead of the JSONException branch.
				JSONObject xmltransaction = new JSONObject(responses.getBody());
				String responseMessage = "";
				int iCount = 0;
				try {
					JSONArray transactions = xmltransaction.getJSONArray("transactions");
					// Holds the flag of the last transaction read; since the loop breaks on a
					// match, after a match it is that transaction's flag.
					String succeeded = "";
					// A transaction read before the match that lacks succeeded, state or order_id
					// makes getString throw, and the whole check fails with a null status.
					for(int i = 0; i < transactions.length(); i++){
						JSONObject transaction = transactions.getJSONObject(i);
						succeeded = (String) transaction.getString("succeeded");
						transaction.getString("state");
						String orderID = "";
						if (transaction.getString("order_id")!=null) orderID = (String) transaction.getString("order_id");
						// An empty order_id never matches, even when the order's transaction id is
						// empty.
						if (orderID.length() > 0){
							if (orderID.equals(customerorder.getTransId())){
								JSONObject responseElement = transaction.getJSONObject("response");
								if (responseElement.getString("message") != null)
									responseMessage = responseElement.getString("message");
								iCount += 1;
								break;
							}
						}
					}

					if (iCount > 0){
						// if the charges status succeeded
						if (Boolean.valueOf(succeeded)){
							return new CompletionHandlerIsAlreadyProcessedOrder(1, true, null, responseMessage);
						}else if (!Boolean.valueOf(succeeded)){
							return new CompletionHandlerIsAlreadyProcessedOrder(2, true, null, responseMessage);	
						}else{
							return new CompletionHandlerIsAlreadyProcessedOrder(0, true, null, responseMessage);	
						}
					}else return new CompletionHandlerIsAlreadyProcessedOrder(0, true, null, responseMessage);

				}catch (JSONException err) {
					err.printStackTrace();
					// Parse failures give a null status, unlike the 0 returned when no transaction
					// matched.
					return new CompletionHandlerIsAlreadyProcessedOrder(null, false, new Error(err.getCause()), err.getMessage());
				}
			}else{
				return new CompletionHandlerIsAlreadyProcessedOrder(0, false, null, "");
			}
		}catch (HttpClientErrorException he) {

			// 2. HANDLE HTTP CLIENT ERROR RESPONSE FROM SERVER
			he.printStackTrace();
			return new CompletionHandlerIsAlreadyProcessedOrder(null, false, new Error(he.getCause()), he.getMessage());

		}catch (Exception e) {
			e.printStackTrace();
			return new CompletionHandlerIsAlreadyProcessedOrder(null, false, new Error(e.getCause()), e.getMessage());
		}

	}

}
