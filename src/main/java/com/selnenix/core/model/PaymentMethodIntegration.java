/*
 * Holds a company's payment processor setup: a company id, an identifier name, a processor name
 * and a collection of key/value parameter records, with identity taken only from the persisted id
 * held by Persistable.
 */
package com.selnenix.core.model;

import java.util.Collection;

public class PaymentMethodIntegration extends Persistable {
	
	private Integer companyId;

	private String identifierName;
	
	private String processorName;
	
	
	/**
	 * The setter stores the given collection itself, so changes made through the getter's result
	 * act on that same collection.
	 */
	private Collection<PaymentMethodIntegrationParam> paymentMethodIntegrationParams;
	
	

	public String getIdentifierName() {
		return identifierName;
	}

	public void setIdentifierName(String identifierName) {
		this.identifierName = identifierName;
	}

	public String getProcessorName() {
		return processorName;
	}

	public void setProcessorName(String processorName) {
		this.processorName = processorName;
	}
	
	public Integer getCompanyId() {
		return companyId;
	}

	public void setCompanyId(Integer companyId) {
		this.companyId = companyId;
	}

	public Collection<PaymentMethodIntegrationParam> getPaymentMethodIntegrationParams() {
		return paymentMethodIntegrationParams;
	}

	public void setPaymentMethodIntegrationParams(Collection<PaymentMethodIntegrationParam> paymentMethodIntegrationParams) {
		this.paymentMethodIntegrationParams = paymentMethodIntegrationParams;
	}
	
	
	/**
	 * Generates an id equals method
	 */
	public boolean equals(Object o) {
		// Equal only when both ids are set and match, so objects with a null id are never equal to
		// one another.
		return o instanceof PaymentMethodIntegration && getId() != null && getId().equals(((PaymentMethodIntegration) o).getId());
	}


	public int hashCode() {
		return getId() != null ? this.getClass().hashCode() + getId().hashCode() : super.hashCode();
	}

}
