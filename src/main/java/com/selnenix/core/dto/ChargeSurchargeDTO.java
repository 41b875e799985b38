/*
 * Bundles a CustomerOrder with a PaymentMethod in two mutable fields; nothing is validated, so
 * either may be null, and getters hand back the stored references as set.
 */
package com.selnenix.core.dto;

import com.selnenix.core.model.CustomerOrder;
import com.selnenix.core.model.PaymentMethod;

public class ChargeSurchargeDTO {

    private CustomerOrder customerOrder;
    private PaymentMethod paymentMethod;

    public CustomerOrder getCustomerOrder() {
        return customerOrder;
    }

    public void setCustomerOrder(CustomerOrder customerOrder) {
        this.customerOrder = customerOrder;
    }

    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(PaymentMethod paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

}
