/*
 * A customer's review of one order at a branch of a company: three BigDecimal ratings, a comment
 * and a status, plus two text fields for display. Every link to another record is a plain Integer
 * id, not an object.
 */
package com.selnenix.core.model;

import java.math.BigDecimal;

/**
 * nameCustomer and orderDate are filled on the client for display.
 */
public class Review extends Persistable {
    /**
     * Each of the four ids is null until set, and none is checked against the others here.
     */
    private Integer companyId;
    private Integer branchId;
    private Integer customerId;
    private Integer customerOrderId;
    private String comment;
    /**
     * Free text; no allowed values are enforced here.
     */
    private String status;
    private String nameCustomer;
    /**
     * A String, not a date type, so its format is whatever the code filling it writes.
     */
    private String orderDate;
    /**
     * No scale or range is enforced on the ratings. BigDecimal.equals treats 4.5 and 4.50 as
     * different while compareTo returns 0, so compare ratings with compareTo.
     */
    private BigDecimal foodQuality;
    private BigDecimal deliveryService;
    private BigDecimal valueForMoney;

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

    public Integer getCustomerId() {
        return customerId;
    }

    public void setCustomerId(Integer customerId) {
        this.customerId = customerId;
    }

    public Integer getCustomerOrderId() {
        return customerOrderId;
    }

    public void setCustomerOrderId(Integer customerOrderId) {
        this.customerOrderId = customerOrderId;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getNameCustomer() {
        return nameCustomer;
    }

    public void setNameCustomer(String nameCustomer) {
        this.nameCustomer = nameCustomer;
    }

    public String getOrderDate() {
        return orderDate;
    }

    public void setOrderDate(String orderDate) {
        this.orderDate = orderDate;
    }

    public BigDecimal getFoodQuality() {
        return foodQuality;
    }

    public void setFoodQuality(BigDecimal foodQuality) {
        this.foodQuality = foodQuality;
    }

    public BigDecimal getDeliveryService() {
        return deliveryService;
    }

    public void setDeliveryService(BigDecimal deliveryService) {
        this.deliveryService = deliveryService;
    }

    public BigDecimal getValueForMoney() {
        return valueForMoney;
    }

    public void setValueForMoney(BigDecimal valueForMoney) {
        this.valueForMoney = valueForMoney;
    }
}
