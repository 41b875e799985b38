/*
 * Pairs a company Locale with a post code string in two mutable fields, stored exactly as given
 * with no trimming or format check.
 */
package com.selnenix.core.dto;

import java.util.Locale;

public class IsFullPostCodeDTO {

    private Locale companyLocale;
    private String postCode;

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

}
