/*
 * Pairs a BigDecimal value with a PaymentMethod in two mutable fields, both null until set.
 */
package com.selnenix.core.dto;

import com.selnenix.core.model.PaymentMethod;

import java.math.BigDecimal;

public class CheckMinimumAmountDTO {

    /**
     * BigDecimal is immutable, so sharing the caller's instance here needs no copy.
     */
    private BigDecimal value;
    private PaymentMethod paymentMethod;

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }

    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(PaymentMethod paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

}
