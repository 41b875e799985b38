/*
 * Holds one creation timestamp from the customer's side as an unparsed string, with a plain getter
 * and setter.
 */
package com.selnenix.core.model;

public class IdempotencyKey extends Persistable {
    private String customerDateCreated;

    public String getCustomerDateCreated() {
        return customerDateCreated;
    }

    public void setCustomerDateCreated(String customerDateCreated) {
        this.customerDateCreated = customerDateCreated;
    }
}
