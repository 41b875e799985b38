/*
 * Wraps one Address as its only field for creation; the field is null until set.
 */
package com.selnenix.core.request.api.v1;

import com.selnenix.core.model.Address;

public class CreateAddressRequest {

    private Address address;

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

}
