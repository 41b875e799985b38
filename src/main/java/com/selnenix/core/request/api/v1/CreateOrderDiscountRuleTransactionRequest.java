/*
 * Wraps one OrderDiscountRuleTransaction as its only field, so the request body nests that object
 * under a single property; the field is null until set.
 */
package com.selnenix.core.request.api.v1;

import com.selnenix.core.rule.transaction.OrderDiscountRuleTransaction;

public class CreateOrderDiscountRuleTransactionRequest {

    private OrderDiscountRuleTransaction orderDiscountRuleTransaction;

    public OrderDiscountRuleTransaction getOrderDiscountRuleTransaction() {
        return orderDiscountRuleTransaction;
    }

    public void setOrderDiscountRuleTransaction(OrderDiscountRuleTransaction orderDiscountRuleTransaction) {
        this.orderDiscountRuleTransaction = orderDiscountRuleTransaction;
    }

}
