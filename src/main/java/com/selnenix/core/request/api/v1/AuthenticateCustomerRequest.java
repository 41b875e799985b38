/*
 * Login data for a customer: a user name and password as strings, plus a company id.
 */
package com.selnenix.core.request.api.v1;

public class AuthenticateCustomerRequest {

    private String userName;
    /**
     * Held as a plain String exactly as set; nothing in this class hashes or clears it.
     */
    private String password;
    private Integer companyId;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Integer getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Integer companyId) {
        this.companyId = companyId;
    }

}
