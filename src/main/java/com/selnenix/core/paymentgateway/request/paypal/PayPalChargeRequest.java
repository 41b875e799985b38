/*
 * Carries the data for one PayPal charge: amount and currency; the branch, payment method,
 * customer and order it belongs to; a date with its time zone; an idempotency key; a payment
 * method nonce; and device data. The class only holds values and does no checking or conversion.
 */
package com.selnenix.core.paymentgateway.request.paypal;

import java.math.BigDecimal;

public class PayPalChargeRequest {

    /**
     * BigDecimal keeps exact decimal amounts; the unit is given only by the separate currency
     * string.
     */
    private BigDecimal amount;
    private Integer branchID;
    private Integer paymentMethodID;
    private Integer customerID;
    /**
     * A String while the other ids are Integers, so a numeric order id must be turned into text
     * before it is set.
     */
    private String customerOrderID;
    /**
     * Date and time zone are separate strings and a reader needs both; the same date text in two
     * zones marks two different instants.
     */
    private String date;
    private String timeZone;
    /**
     * Passed through as given; sending the same key again on a retry is what lets the charge be
     * recognised as a repeat.
     */
    private String idempotencyKey;
    /**
     * Stored as given, with no format check here.
     */
    private String paymentMethodNonce;
    private String currency;
    private String deviceData;

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public Integer getBranchID() {
        return branchID;
    }

    public void setBranchID(Integer branchID) {
        this.branchID = branchID;
    }

    public Integer getPaymentMethodID() {
        return paymentMethodID;
    }

    public void setPaymentMethodID(Integer paymentMethodID) {
        this.paymentMethodID = paymentMethodID;
    }

    public Integer getCustomerID() {
        return customerID;
    }

    public void setCustomerID(Integer customerID) {
        this.customerID = customerID;
    }

    public String getCustomerOrderID() {
        return customerOrderID;
    }

    public void setCustomerOrderID(String customerOrderID) {
        this.customerOrderID = customerOrderID;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getIdempotencyKey() {
        return idempotencyKey;
    }

    public void setIdempotencyKey(String idempotencyKey) {
        this.idempotencyKey = idempotencyKey;
    }

    public String getPaymentMethodNonce() {
        return paymentMethodNonce;
    }

    public void setPaymentMethodNonce(String paymentMethodNonce) {
        this.paymentMethodNonce = paymentMethodNonce;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getDeviceData() {
        return deviceData;
    }

    public void setDeviceData(String deviceData) {
        this.deviceData = deviceData;
    }

}
