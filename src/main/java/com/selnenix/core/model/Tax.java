/*
 * One tax line: a label, the part of the order it is charged on, the order type it covers and a
 * rate read according to chargeMode.
 */
package com.selnenix.core.model;

import java.math.BigDecimal;

/**
 * chargeMode 1 is a fixed amount, 2 a percentage; orderType may be ALL.
 */
public class Tax extends Persistable {
    private String taxLabel;
    /**
     * Holds a TaxRule constant name such as APPLY_ON_SUBTOTAL as a String, so a misspelt name is
     * not caught here.
     */
    private String taxRule;
    private String orderType;
    private int chargeMode;
    /**
     * Example: a rate of 20 in mode 2 on a base of 10.00 gives 2.00; in mode 1 it is a flat 20.
     */
    private BigDecimal rate;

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
}
