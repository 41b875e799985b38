/*
 * Holds a company Locale, a post code and a searchFor string in mutable fields that start null.
 */
package com.selnenix.core.dto;

import java.util.Locale;

public class IsPostCodeValidDTO {

    private Locale companyLocale;
    /**
     * Stored verbatim; no trimming, case change or validation happens in this holder.
     */
    private String postCode;
    private String searchFor;

    public Locale getCompanyLocale() {
        return companyLocale;
    }

    public void setCompanyLocale(Locale companyLocale) {
        this.companyLocale = companyLocale;
    }

    public String getPostCode() {
        return postCode;
    }

    public void setPostCode(String postCode) {
        this.postCode = postCode;
    }

    public String getSearchFor() {
        return searchFor;
    }

    public void setSearchFor(String searchFor) {
        this.searchFor = searchFor;
    }

}
