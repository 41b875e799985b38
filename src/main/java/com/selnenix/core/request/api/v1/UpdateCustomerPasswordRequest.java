/*
 * Holds the old password, the new password and the customer id as three independent fields.
 * Nothing here compares the two passwords or checks any value, and each field stays null until
 * set.
 */
package com.selnenix.core.request.api.v1;

public class UpdateCustomerPasswordRequest {

    private String oldPassword;
    private String newPassword;
    private Integer customerId;

    public String getOldPassword() {
        return oldPassword;
    }

    public void setOldPassword(String oldPassword) {
        this.oldPassword = oldPassword;
    }

    public String getNewPassword() {
        return newPassword;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }

    public Integer getCustomerId() {
        return customerId;
    }

    public void setCustomerId(Integer customerId) {
        this.customerId = customerId;
    }

}
