/*
 * One selected option on an order item, with a quantity and links to the option group and parent
 * option it was picked under. Its subtotal is derived on every read, and its equals is what
 * OrderItem relies on when comparing option collections.
 */
package com.selnenix.core.model;

import java.math.BigDecimal;

public class OrderItemOption extends Persistable {
    private int quantity;
    private BigDecimal purchaseSubTotal;
    private Option option;
    private OptionGroup parentOptionGroup;
    private Option parentOption;
    private Integer orderItemId;

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    /**
     * Always recomputed as option price times quantity, for example 0.75 × 2 = 1.50. The option
     * and its price must be non-null, and any value stored through the setter is replaced.
     */
    public BigDecimal getPurchaseSubTotal() {
        purchaseSubTotal = option.getPrice();
        purchaseSubTotal = purchaseSubTotal.multiply(new BigDecimal(getQuantity()));

        return purchaseSubTotal;
    }

    public void setPurchaseSubTotal(BigDecimal purchaseSubTotal) {
        this.purchaseSubTotal = purchaseSubTotal;
    }

    public Option getOption() {
        return option;
    }

    public void setOption(Option option) {
        this.option = option;
    }

    public OptionGroup getParentOptionGroup() {
        return parentOptionGroup;
    }

    public void setParentOptionGroup(OptionGroup parentOptionGroup) {
        this.parentOptionGroup = parentOptionGroup;
    }

    public Option getParentOption() {
        return parentOption;
    }

    public void setParentOption(Option parentOption) {
        this.parentOption = parentOption;
    }

    public Integer getOrderItemId() {
        return orderItemId;
    }

    public void setOrderItemId(Integer orderItemId) {
        this.orderItemId = orderItemId;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof OrderItemOption)) {
            return false;
        }

        OrderItemOption orderItemOption = (OrderItemOption) obj;

        // Compares option, parent option group and quantity only; parent option, order item id and
        // id are ignored. The option and parent option group must be non-null on this side, or the
        // call throws.
        if (!getOption().equals(orderItemOption.getOption())) {
            return false;
        }
        if (!getParentOptionGroup().equals(orderItemOption.getParentOptionGroup())) {
            return false;
        }

        return (getQuantity() == orderItemOption.getQuantity());
    }
}
