/*
 * Persistable record of an order discount. It holds the order type and payment type it is limited
 * to, an expiry kept as plain text, the charge mode with its discount, the subtotal threshold, and
 * flags for active, archived and single use. Every accessor only stores or returns its field. No
 * method here parses the date, compares the subtotal or applies the discount.
 */
package com.selnenix.core.rule;

import com.selnenix.core.model.Persistable;

import java.math.BigDecimal;

/**
 * chargeMode 1 takes discount as an amount, 2 as a ratio; subTotal is the amount an order must reach.
 */
public class OrderDiscountRule extends Persistable {
    private String orderType;
    private String paymentType;
    /**
     * Stored as text exactly as given; no format is enforced or parsed here.
     */
    private String expiryDate;
    /**
     * An unset rule has chargeMode 0, which is neither of the two documented modes.
     */
    private int chargeMode;
    /**
     * Both discount and subTotal are null until set, so any arithmetic on them must handle null.
     */
    private BigDecimal discount;
    private BigDecimal subTotal;
    private boolean active;
    private boolean archive;
    /**
     * Defaults to false, as do active and archive, so a newly built rule is inactive and may be
     * used repeatedly.
     */
    private boolean useOnceOnly;

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public int getChargeMode() {
        return chargeMode;
    }

    public void setChargeMode(int chargeMode) {
        this.chargeMode = chargeMode;
    }

    public BigDecimal getDiscount() {
        return discount;
    }

    public void setDiscount(BigDecimal discount) {
        this.discount = discount;
    }

    public BigDecimal getSubTotal() {
        return subTotal;
    }

    public void setSubTotal(BigDecimal subTotal) {
        this.subTotal = subTotal;
    }

    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean getArchive() {
        return archive;
    }

    public void setArchive(boolean archive) {
        this.archive = archive;
    }

    public boolean isUseOnceOnly() {
        return useOnceOnly;
    }

    public void setUseOnceOnly(boolean useOnceOnly) {
        this.useOnceOnly = useOnceOnly;
    }
}
