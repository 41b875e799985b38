/*
 * Stores one key/value setting for a payment method integration, linked back by the integration's
 * integer id rather than by an object reference.
 */
package com.selnenix.core.model;

public class PaymentMethodIntegrationParam  extends Persistable {

	private String key;
	
	private String value;
	
	private Integer paymentMethodIntegrationId;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
	
	public Integer getPaymentMethodIntegrationId() {
		return paymentMethodIntegrationId;
	}

	public void setPaymentMethodIntegrationId(Integer paymentMethodIntegrationId) {
		this.paymentMethodIntegrationId = paymentMethodIntegrationId;
	}

	/**
	 * Generates an id equals method
	 */
	public boolean equals(Object o) {
		return o instanceof PaymentMethodIntegrationParam && getId() != null && getId().equals(((PaymentMethodIntegrationParam) o).getId());
	}


	public int hashCode() {
		// Mirrors equals: with an id the hash is the class hash plus the id hash, and without one
		// it falls back to Persistable's hashCode.
		return getId() != null ? this.getClass().hashCode() + getId().hashCode() : super.hashCode();
	}
	
}
