/*
 * Wraps one CompanyLocale as its only field, nesting it under a single property; the field is null
 * until set.
 */
package com.selnenix.core.request.api.v1;

import com.selnenix.core.model.CompanyLocale;

public class CreateCompanyLocaleRequest {

    private CompanyLocale companyLocale;

    public CompanyLocale getCompanyLocale() {
        return companyLocale;
    }

    public void setCompanyLocale(CompanyLocale companyLocale) {
        this.companyLocale = companyLocale;
    }

}
