/*
 * Groups a BecomeADriverSignUpDetails object, a Company and a Locale in three mutable fields that
 * start null; setters store the references given and getters return them unchanged.
 */
package com.selnenix.core.dto;

import com.selnenix.core.model.BecomeADriverSignUpDetails;
import com.selnenix.core.model.Company;

import java.util.Locale;

public class SendBecomeADriverSignUpDetailsToClientDTO {

    private BecomeADriverSignUpDetails becomeADriverSignUpDetails;
    private Company company;
    /**
     * A single Locale, unlike the holders that keep customer and company locales apart.
     */
    private Locale locale;

    public BecomeADriverSignUpDetails getBecomeADriverSignUpDetails() {
        return becomeADriverSignUpDetails;
    }

    public void setBecomeADriverSignUpDetails(BecomeADriverSignUpDetails becomeADriverSignUpDetails) {
        this.becomeADriverSignUpDetails = becomeADriverSignUpDetails;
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
