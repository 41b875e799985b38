/*
 * Wraps one Customer as its only field for creation; the field is null until set.
 */
package com.selnenix.core.request.api.v1;

import com.selnenix.core.model.Customer;

public class CreateCustomerRequest {

    private Customer customer;

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

}
