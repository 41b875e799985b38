/*
 * Represents one line of an order: a product, its quantity, chosen options and free-text notes.
 * Its subtotal is computed on each read from the product and option prices instead of being taken
 * from the stored field. Its equality compares content (product, recipient, instructions and
 * options) rather than the id.
 */
package com.selnenix.core.model;

import com.fasterxml.jackson.annotation.JsonBackReference;

import java.math.BigDecimal;
import java.util.Collection;

public class OrderItem extends Persistable {
    private int quantity;
    private BigDecimal purchaseSubTotal;
    private String forWho;
    private String instructions;
    private String orderItemId;
    private Product product;
    /**
     * This is the back link of the Jackson pairing; it is skipped when writing and restored from
     * the enclosing order when reading (annotated on the getter). Transient, so Gson skips it too.
     */
    private transient CustomerOrder customerOrder;
    private Collection<OrderItemOption> orderItemOptions;

    public String getOrderItemId() {
        return orderItemId;
    }

    public void setOrderItemId(String orderItemId) {
        this.orderItemId = orderItemId;
    }

    public String getForWho() {
        return forWho;
    }

    public void setForWho(String forWho) {
        this.forWho = forWho;
    }

    public String getInstructions() {
        return instructions;
    }

    public void setInstructions(String instructions) {
        this.instructions = instructions;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    /**
     * Recomputes and overwrites the field as (product price plus each option's subtotal) times
     * quantity. For example, price 10.00 with one option at 0.75 × 2 = 1.50 gives 11.50, and at
     * quantity 3 that is 34.50. The product, its price and the options collection must be
     * non-null; an empty collection adds nothing, and quantity 0 gives zero.
     */
    public BigDecimal getPurchaseSubTotal() {
        purchaseSubTotal = getProduct().getPrice();

        for (OrderItemOption orderItemOption : getOrderItemOptions()) {
            purchaseSubTotal = purchaseSubTotal.add(orderItemOption.getPurchaseSubTotal());
        }

        purchaseSubTotal = purchaseSubTotal.multiply(new BigDecimal(getQuantity()));

        return purchaseSubTotal;
    }

    /**
     * Any value set here is replaced the next time the getter runs.
     */
    public void setPurchaseSubTotal(BigDecimal purchaseSubTotal) {
        this.purchaseSubTotal = purchaseSubTotal;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    @JsonBackReference
    public CustomerOrder getCustomerOrder() {
        return customerOrder;
    }

    public void setCustomerOrder(CustomerOrder customerOrder) {
        this.customerOrder = customerOrder;
    }

    public Collection<OrderItemOption> getOrderItemOptions() {
        return orderItemOptions;
    }

    public void setOrderItemOptions(Collection<OrderItemOption> orderItemOptions) {
        this.orderItemOptions = orderItemOptions;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof OrderItem)) {
            return false;
        }

        OrderItem orderItem = (OrderItem) obj;

        // The other item's product must be non-null, since equals is called on it.
        if (!orderItem.getProduct().equals(this.getProduct())) {
            return false;
        }
        // Recipient and instructions are compared only when the other item's value is non-null. So
        // this "Ann" against the other's null passes, while this null against the other's "Ann"
        // returns false.
        if (orderItem.getForWho() != null && !orderItem.getForWho().equals(this.getForWho())) {
            return false;
        }
        if (orderItem.getInstructions() != null && !orderItem.getInstructions().equals(this.getInstructions())) {
            return false;
        }

        // Options match as sets through containsAll both ways, which relies on
        // OrderItemOption.equals; order and repeats are ignored, so [A, A, B] matches [A, B]. Both
        // collections must be non-null.
        if (!orderItem.getOrderItemOptions().containsAll(this.getOrderItemOptions()) || !this.getOrderItemOptions().containsAll(orderItem.getOrderItemOptions())) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        if (getId() == null) {
            return super.hashCode();
        }
        return getClass().hashCode() + getId().hashCode();
    }
}
