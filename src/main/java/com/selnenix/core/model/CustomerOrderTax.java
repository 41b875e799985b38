/*
 * Records one tax line on an order: its label, rule and order type as text, how it is charged, the
 * rate, and the resulting amount. The class stores these values but never computes taxAmount from
 * rate.
 */
package com.selnenix.core.model;

import java.math.BigDecimal;

/**
 * A tax as applied to one order; chargeMode 1 is fixed, 2 a percentage.
 */
public class CustomerOrderTax extends Persistable {
    private Integer customerOrderId;
    private String taxLabel;
    private String taxRule;
    private String orderType;
    /**
     * A primitive int, so an unset mode reads as 0, which matches neither documented mode.
     */
    private int chargeMode;
    /**
     * rate and taxAmount are BigDecimal to keep exact decimal values. Compare them with compareTo,
     * because equals also compares scale, so 5.0 and 5.00 are not equal.
     */
    private BigDecimal rate;
    private BigDecimal taxAmount;

    public Integer getCustomerOrderId() {
        return customerOrderId;
    }

    public void setCustomerOrderId(Integer customerOrderId) {
        this.customerOrderId = customerOrderId;
    }

    public String getTaxLabel() {
        return taxLabel;
    }

    public void setTaxLabel(String taxLabel) {
        this.taxLabel = taxLabel;
    }

    public String getTaxRule() {
        return taxRule;
    }

    public void setTaxRule(String taxRule) {
        this.taxRule = taxRule;
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public int getChargeMode() {
        return chargeMode;
    }

    public void setChargeMode(int chargeMode) {
        this.chargeMode = chargeMode;
    }

    public BigDecimal getRate() {
        return rate;
    }

    public void setRate(BigDecimal rate) {
        this.rate = rate;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }
}
