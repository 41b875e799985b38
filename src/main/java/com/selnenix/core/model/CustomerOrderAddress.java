/*
 * Holds an order's address as a collection of field entries rather than fixed columns; the
 * collection starts null and is shared by reference.
 */
package com.selnenix.core.model;

import java.util.Collection;

public class CustomerOrderAddress extends Persistable {
    private Collection<CustomerOrderAddressField> customerOrderAddressFields;

    public Collection<CustomerOrderAddressField> getCustomerOrderAddressFields() {
        return customerOrderAddressFields;
    }

    public void setCustomerOrderAddressFields(Collection<CustomerOrderAddressField> customerOrderAddressFields) {
        this.customerOrderAddressFields = customerOrderAddressFields;
    }
}
