/*
 * Carries one CustomerPasswordResetToken. The setter stores the reference unchanged and the getter
 * returns it; it is null until set, and the token is not checked here.
 */
package com.selnenix.core.request.api.v1;

import com.selnenix.core.model.CustomerPasswordResetToken;

public class UpdateCustomerPasswordResetTokenRequest {

    private CustomerPasswordResetToken customerPasswordResetToken;

    public CustomerPasswordResetToken getCustomerPasswordResetToken() {
        return customerPasswordResetToken;
    }

    public void setCustomerPasswordResetToken(CustomerPasswordResetToken customerPasswordResetToken) {
        this.customerPasswordResetToken = customerPasswordResetToken;
    }

}
