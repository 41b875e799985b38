/*
 * Groups a StoreSignUpDetails object with a Company and a Locale in three mutable fields that
 * start null; setters keep the references they receive, uncopied and unchecked.
 */
package com.selnenix.core.dto;

import com.selnenix.core.model.Company;
import com.selnenix.core.model.StoreSignUpDetails;

import java.util.Locale;

public class SendStoreSignUpDetailsToClientDTO {

    private StoreSignUpDetails storeSignUpDetails;
    private Company company;
    /**
     * A single Locale, not split into customer and company locales.
     */
    private Locale locale;

    public StoreSignUpDetails getStoreSignUpDetails() {
        return storeSignUpDetails;
    }

    public void setStoreSignUpDetails(StoreSignUpDetails storeSignUpDetails) {
        this.storeSignUpDetails = storeSignUpDetails;
    }

    public Company getCompany() {
        return company;
    }

    public void setCompany(Company company) {
        this.company = company;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

}
