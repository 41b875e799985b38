/*
 * Holds a ShoppingCart, Company, Branch, Customer and CustomerOrder with separate customer and
 * company Locale values, in seven mutable fields that start null. Unlike the other order holders
 * it has no PaymentMethod or last-order date field.
 */
package com.selnenix.core.dto;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.Customer;
import com.selnenix.core.model.CustomerOrder;
import com.selnenix.core.model.ShoppingCart;

import java.util.Locale;

public class SendOrderToCustomerDTO {

    /**
     * Stored by reference; the getter returns the very ShoppingCart passed in.
     */
    private ShoppingCart shoppingCart;
    private Company company;
    private Branch branch;
    private Customer customer;
    /**
     * No link to shoppingCart is enforced; the two are set independently.
     */
    private CustomerOrder customerOrder;
    /**
     * Kept separate from companyLocale, so the two can differ; either may be null.
     */
    private Locale customerLocale;
    /**
     * Locale instances are immutable, so sharing them needs no copy.
     */
    private Locale companyLocale;

    public ShoppingCart getShoppingCart() {
        return shoppingCart;
    }

    public void setShoppingCart(ShoppingCart shoppingCart) {
        this.shoppingCart = shoppingCart;
    }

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

    public CustomerOrder getCustomerOrder() {
        return customerOrder;
    }

    public void setCustomerOrder(CustomerOrder customerOrder) {
        this.customerOrder = customerOrder;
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
