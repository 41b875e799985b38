/*
 * Gathers a customer's account details, contact and preference values, and references to saved
 * addresses and push notification credentials. Each accessor reads or writes its field directly,
 * with no validation, hashing or copying, so the class enforces nothing about how password and
 * salt relate or which values are present.
 */
package com.selnenix.core.model;

import java.util.Collection;

public class Customer extends Persistable {
    /**
     * companyId and branchId are Integer rather than int, so an unset id is null, not zero.
     * Compare them with equals, not ==, since boxed values beyond the small cached range are
     * distinct objects.
     */
    private Integer companyId;
    private Integer branchId;
    private String firstName;
    private String lastName;
    private String email;
    private String phone;
    /**
     * Stored and returned exactly as set; nothing in this class hashes it or combines it with
     * salt.
     */
    private String password;
    private String salt;
    private String country;
    private String language;
    private String customerType;
    private String ipAddress;
    /**
     * Held as text, not a date type, so ordering or comparing registration dates needs parsing by
     * the caller.
     */
    private String registrationDate;
    /**
     * The three preference flags are Boolean, so each can be null as well as true or false, and
     * unboxing a null one into a boolean throws NullPointerException.
     */
    private Boolean promotionEmail;
    private Boolean promotionSms;
    private Boolean receivePushNotification;
    /**
     * Both collections are null until set and are returned as the same instance, so changes made
     * through a getter's result alter this customer.
     */
    private Collection<Address> addresses;
    private Collection<OneSignalCredentials> oneSignalCredentials;

    public Integer getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Integer companyId) {
        this.companyId = companyId;
    }

    public Integer getBranchId() {
        return branchId;
    }

    public void setBranchId(Integer branchId) {
        this.branchId = branchId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSalt() {
        return salt;
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getCustomerType() {
        return customerType;
    }

    public void setCustomerType(String customerType) {
        this.customerType = customerType;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getRegistrationDate() {
        return registrationDate;
    }

    public void setRegistrationDate(String registrationDate) {
        this.registrationDate = registrationDate;
    }

    public Boolean getPromotionEmail() {
        return promotionEmail;
    }

    public void setPromotionEmail(Boolean promotionEmail) {
        this.promotionEmail = promotionEmail;
    }

    public Boolean getPromotionSms() {
        return promotionSms;
    }

    public void setPromotionSms(Boolean promotionSms) {
        this.promotionSms = promotionSms;
    }

    public Boolean getReceivePushNotification() {
        return receivePushNotification;
    }

    public void setReceivePushNotification(Boolean receivePushNotification) {
        this.receivePushNotification = receivePushNotification;
    }

    public Collection<Address> getAddresses() {
        return addresses;
    }

    public void setAddresses(Collection<Address> addresses) {
        this.addresses = addresses;
    }

    public Collection<OneSignalCredentials> getOneSignalCredentials() {
        return oneSignalCredentials;
    }

    public void setOneSignalCredentials(Collection<OneSignalCredentials> oneSignalCredentials) {
        this.oneSignalCredentials = oneSignalCredentials;
    }
}
