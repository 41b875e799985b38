/*
 * Names, by Integer id only, the customer for whom a password reset token is to be made.
 */
package com.selnenix.core.request.api.v1;

public class CreateCustomerPasswordResetTokenRequest {

    private Integer customerId;

    public Integer getCustomerId() {
        return customerId;
    }

    public void setCustomerId(Integer customerId) {
        this.customerId = customerId;
    }

}
