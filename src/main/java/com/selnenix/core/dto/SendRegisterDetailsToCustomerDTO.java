/*
 * Holds a Company, Branch, Customer and Locale, the same four fields as SendPasswordDTO, with no
 * validation; each starts null and keeps the reference its setter gets.
 */
package com.selnenix.core.dto;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.Customer;

import java.util.Locale;

public class SendRegisterDetailsToCustomerDTO {

    private Company company;
    private Branch branch;
    /**
     * Stored by reference, so the getter returns the same Customer instance the setter received.
     */
    private Customer customer;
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

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

}
