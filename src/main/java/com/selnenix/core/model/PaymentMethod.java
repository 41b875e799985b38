/*
 * One way to pay for an order: payment type, order type, status, channel, a charge with its mode,
 * free and minimum amounts, and a linked gateway integration. The class only stores these values
 * and computes nothing itself.
 */
package com.selnenix.core.model;

import java.math.BigDecimal;

/**
 * chargeMode 1 is a fixed charge, 2 a percentage.
 */
public class PaymentMethod extends Persistable {
    private String paymentType;
    /**
     * A plain String, not the OrderType enum, so any text is accepted; no value is checked here.
     */
    private String orderType;
    private String status;
    private int channel;
    /**
     * An int, so it is 0 when never set, which is neither 1 nor 2. Example: charge 1.50 in mode 1
     * is a flat 1.50, while in mode 2 it is 1.50 percent, which on an order of 20.00 comes to
     * 0.30.
     */
    private int chargeMode;
    /**
     * The BigDecimal fields are null when unset, unlike the int fields, which start at 0.
     */
    private BigDecimal charge;
    private BigDecimal freeAmount;
    private BigDecimal minimumAmount;
    private PaymentMethodIntegration paymentMethodIntegration;

    public String getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public int getChargeMode() {
        return chargeMode;
    }

    public void setChargeMode(int chargeMode) {
        this.chargeMode = chargeMode;
    }

    public BigDecimal getCharge() {
        return charge;
    }

    public void setCharge(BigDecimal charge) {
        this.charge = charge;
    }

    public BigDecimal getFreeAmount() {
        return freeAmount;
    }

    public void setFreeAmount(BigDecimal freeAmount) {
        this.freeAmount = freeAmount;
    }

    public BigDecimal getMinimumAmount() {
        return minimumAmount;
    }

    public void setMinimumAmount(BigDecimal minimumAmount) {
        this.minimumAmount = minimumAmount;
    }

    public PaymentMethodIntegration getPaymentMethodIntegration() {
        return paymentMethodIntegration;
    }

    public void setPaymentMethodIntegration(PaymentMethodIntegration paymentMethodIntegration) {
        this.paymentMethodIntegration = paymentMethodIntegration;
    }
}
