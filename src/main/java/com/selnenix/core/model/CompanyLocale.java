/*
 * Pairs a company id with a country string; the id is an Integer, so an unset id reads as null
 * rather than zero.
 */
package com.selnenix.core.model;

public class CompanyLocale extends Persistable {
    private Integer companyId;
    private String country;

    public Integer getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Integer companyId) {
        this.companyId = companyId;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }
}
