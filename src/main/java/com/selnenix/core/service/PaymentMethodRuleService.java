/*
 * Delegates payment method rules to a remote backend: a minimum-amount check, surcharging an
 * order, and filtering payment methods by order type, for collection or for delivery. Each method
 * either packs its arguments into a DTO or sends the collection as it is. It then posts the body
 * through the injected RestTemplate, which setRestTemplate must supply first, and unwraps the
 * reply.
 */
package com.selnenix.core.service;

import com.selnenix.core.dto.ChargeSurchargeDTO;
import com.selnenix.core.dto.CheckMinimumAmountDTO;
import com.selnenix.core.dto.GetPaymentMethodsByOrderTypeDTO;
import com.selnenix.core.model.CustomerOrder;
import com.selnenix.core.model.PaymentMethod;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;

import org.springframework.web.client.RestTemplate;

public class PaymentMethodRuleService {

	private RestTemplate restTemplate;

	private final String PAYMENTMETHOD_RULE_SERVICE_URL = "https://api.backend.example/rest/paymentmethod-rule";

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public boolean checkMinimumAmount(BigDecimal subTotal, PaymentMethod paymentMethod) {
		
		CheckMinimumAmountDTO checkMinimumAmountDTO = new CheckMinimumAmountDTO();
		checkMinimumAmountDTO.setValue(subTotal);
		checkMinimumAmountDTO.setPaymentMethod(paymentMethod);
		
		final String paymentMethodRuleUrl = PAYMENTMETHOD_RULE_SERVICE_URL + "/check-min-amount";
		// The check runs remotely on the subtotal and the method; an empty reply makes
		// booleanValue throw NullPointerException.
		return restTemplate.postForObject(paymentMethodRuleUrl, checkMinimumAmountDTO, Boolean.class).booleanValue();
	}

	public CustomerOrder chargeSurcharge(CustomerOrder customerOrder, PaymentMethod paymentMethod) {
		
		ChargeSurchargeDTO chargeSurchargeDTO = new ChargeSurchargeDTO();
		chargeSurchargeDTO.setCustomerOrder(customerOrder);
		chargeSurchargeDTO.setPaymentMethod(paymentMethod);
		
		final String paymentMethodRuleUrl = PAYMENTMETHOD_RULE_SERVICE_URL + "/charge-surcharge";
		// The returned order is a new object deserialized from the reply, not the instance passed
		// in, so callers must use the return value to see the surcharge.
		return restTemplate.postForObject(paymentMethodRuleUrl, chargeSurchargeDTO, CustomerOrder.class);
	}

	public Collection<PaymentMethod> getPaymentMethodsByOrderType(Collection<PaymentMethod> paymentMethods, String orderTypeCode) {
		
		GetPaymentMethodsByOrderTypeDTO getPaymentMethodsByOrderTypeDTO = new GetPaymentMethodsByOrderTypeDTO();
		getPaymentMethodsByOrderTypeDTO.setPaymentMethods(paymentMethods);
		getPaymentMethodsByOrderTypeDTO.setOrderType(orderTypeCode);
		
		final String paymentMethodRuleUrl = PAYMENTMETHOD_RULE_SERVICE_URL + "/get-paymentmethods-by-ordertype";
		// Arrays.asList wraps the reply array, so the list has a fixed size and adding or removing
		// throws UnsupportedOperationException; a null reply array throws NullPointerException.
		return Arrays.asList(restTemplate.postForObject(paymentMethodRuleUrl, getPaymentMethodsByOrderTypeDTO, PaymentMethod[].class));
	}

	public Collection<PaymentMethod> getCollectionPaymentMethods(final Collection<PaymentMethod> allowedPaymentMethods) {
		final String paymentMethodRuleUrl = PAYMENTMETHOD_RULE_SERVICE_URL + "/get-collection-paymentmethods";
		// Posts the collection itself as the body, with no DTO around it.
		return Arrays.asList(restTemplate.postForObject(paymentMethodRuleUrl, allowedPaymentMethods, PaymentMethod[].class));
	}

	public Collection<PaymentMethod> getDeliveryPaymentMethods(final Collection<PaymentMethod> allowedPaymentMethods) {
		final String paymentMethodRuleUrl = PAYMENTMETHOD_RULE_SERVICE_URL + "/get-delivery-paymentmethods";
		return Arrays.asList(restTemplate.postForObject(paymentMethodRuleUrl, allowedPaymentMethods, PaymentMethod[].class));
	}
}
