/*
 * Pairs an email string with a boxed company id; both fields are null until their setters run, and
 * no format check is made.
 */
package com.selnenix.core.dto;

public class FindByEmailDTO {

    private String email;
    private Integer companyId;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Integer getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Integer companyId) {
        this.companyId = companyId;
    }

}
