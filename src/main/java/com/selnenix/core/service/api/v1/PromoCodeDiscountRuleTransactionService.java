/*
 * Mirrors the order-discount transaction client for promo-code rules. A finder filters by optional
 * rule ID and customer ID and returns the matching transactions. A creator wraps one transaction
 * in a request object and POSTs it. setRestTemplate must be called before either.
 */
package com.selnenix.core.service.api.v1;

import com.selnenix.core.request.api.v1.CreatePromoCodeDiscountRuleTransactionRequest;
import com.selnenix.core.rule.transaction.PromoCodeDiscountRuleTransaction;
import com.selnenix.core.util.CommonUtil;

import java.util.Arrays;
import java.util.Collection;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class PromoCodeDiscountRuleTransactionService {
	
	private RestTemplate restTemplate;

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public Collection<PromoCodeDiscountRuleTransaction> findPromoCodeDiscountRuleTransactions(
			Integer promoCodeDiscountRuleID, Integer customerID) throws Exception {

		StringBuilder builder = new StringBuilder(
				"https://api.backend-host.example/api/v1/promocodediscountruletransactions");

		// A null rule ID or customer ID is skipped, so passing only customerID=9 sends
		// ?customerID=9.
		MultiValueMap<String, String> parameters = new LinkedMultiValueMap<String, String>();
		if (promoCodeDiscountRuleID != null) {
			parameters.add("promoCodeDiscountRuleID", String.valueOf(promoCodeDiscountRuleID));
		}

		if (customerID != null) {
			parameters.add("customerID", String.valueOf(customerID));
		}

		// build() leaves the components unencoded, and the resulting URI is passed through
		// CommonUtil.getDecodeUrl before the GET.
		UriComponents uri = UriComponentsBuilder.fromHttpUrl(builder.toString()).queryParams(parameters).build();

		// The result is a fixed-size list over the response array; a null body throws
		// NullPointerException in Arrays.asList.
		return Arrays.asList(this.restTemplate.getForObject(CommonUtil.getDecodeUrl(uri.toUri()),
				PromoCodeDiscountRuleTransaction[].class));
	}

	public PromoCodeDiscountRuleTransaction createPromoCodeDiscountRuleTransaction(
			PromoCodeDiscountRuleTransaction promoCodeDiscountRuleTransaction) throws Exception {

		StringBuilder builder = new StringBuilder(
				"https://api.backend-host.example/api/v1/promocodediscountruletransactions");

		CreatePromoCodeDiscountRuleTransactionRequest createPromoCodeDiscountRuleTransactionRequest = new CreatePromoCodeDiscountRuleTransactionRequest();
		createPromoCodeDiscountRuleTransactionRequest.setPromoCodeDiscountRuleTransaction(promoCodeDiscountRuleTransaction);

		// Returns the server's deserialised reply, a different instance from the argument.
		return this.restTemplate.postForObject(builder.toString(),
				createPromoCodeDiscountRuleTransactionRequest, PromoCodeDiscountRuleTransaction.class);
	}

}
