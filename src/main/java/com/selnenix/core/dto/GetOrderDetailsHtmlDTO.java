/*
 * Holds a customer order id and two Locale values, one for the customer and one for the company,
 * in mutable fields that start null.
 */
package com.selnenix.core.dto;

import java.util.Locale;

public class GetOrderDetailsHtmlDTO {

    private Integer customerOrderId;
    /**
     * Kept apart from companyLocale; the two may hold different Locale values, or either may be
     * null.
     */
    private Locale customerLocale;
    /**
     * Locale is immutable, so storing the caller's reference shares no mutable state.
     */
    private Locale companyLocale;

    public Integer getCustomerOrderId() {
        return customerOrderId;
    }

    public void setCustomerOrderId(Integer customerOrderId) {
        this.customerOrderId = customerOrderId;
    }

    public Locale getCustomerLocale() {
        return customerLocale;
    }

    public void setCustomerLocale(Locale customerLocale) {
        this.customerLocale = customerLocale;
    }

    public Locale getCompanyLocale() {
        return companyLocale;
    }

    public void setCompanyLocale(Locale companyLocale) {
        this.companyLocale = companyLocale;
    }

}
