/*
 * Groups a Company, a Branch, a Customer, a reset-password URL string and a Locale in five mutable
 * fields, each null until its setter runs.
 */
package com.selnenix.core.dto;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.Customer;

import java.util.Locale;

public class SendCustomerResetPasswordDTO {

    private Company company;
    private Branch branch;
    private Customer customer;
    /**
     * A plain String; this holder neither builds nor checks the URL, so whatever the setter
     * receives is returned as is.
     */
    private String resetPasswordUrl;
    /**
     * One Locale for the whole object, not split by customer and company.
     */
    private Locale locale;

    public Company getCompany() {
        return company;
    }

    public void setCompany(Company company) {
        this.company = company;
    }

    public Branch getBranch() {
        return branch;
    }

    public void setBranch(Branch branch) {
        this.branch = branch;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public String getResetPasswordUrl() {
        return resetPasswordUrl;
    }

    public void setResetPasswordUrl(String resetPasswordUrl) {
        this.resetPasswordUrl = resetPasswordUrl;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

}
