/*
 * Carries one customer order as a mutable bean: customer contact details, several independent
 * status strings, delivery and payment choices, money amounts, an address, taxes, an optional
 * review and the ordered items. It derives none of its totals. Amount, subtotal, charges,
 * discounts and credit are all stored exactly as set, and nothing here checks that they add up to
 * the items' sums. Equality and hashing follow the inherited id only.
 */
package com.selnenix.core.model;

import com.fasterxml.jackson.annotation.JsonManagedReference;

import java.math.BigDecimal;
import java.util.Collection;

public class CustomerOrder extends Persistable {
    private String customerPhone;
    private String customerFirstName;
    private String customerLastName;
    private String specialInstructions;
    /**
     * Order, billing, printing and credit statuses are separate free strings; nothing here ties
     * one to another or restricts their values.
     */
    private String orderStatus;
    private String billingStatus;
    private String printingStatus;
    private String creditStatus;
    /**
     * These notification and pre-order booleans all default to false on a new order.
     */
    private boolean phoneNotify;
    private boolean sendFax;
    private boolean sendSms;
    private boolean preOrdered;
    /**
     * Order type and payment type are plain strings with no validation in this class.
     */
    private String orderType;
    private String paymentType;
    /**
     * Order time and order date are both kept as strings, so this class does no date parsing,
     * checking or ordering.
     */
    private String orderTime;
    private String promoCode;
    private String sitePreference;
    /**
     * Gateway name, gateway reference and the confirmation status and message are stored as given;
     * no method in this class sets them itself.
     */
    private String paymentGateway;
    private String paymentGatewayReference;
    private String orderConfirmationStatus;
    private String orderConfirmationStatusMessage;
    /**
     * Money fields are BigDecimal, so sums keep exact decimal values; all start null, and calling
     * arithmetic on one that was never set throws.
     */
    private BigDecimal deliveryCharge;
    private BigDecimal surCharge;
    private BigDecimal amount;
    private BigDecimal subTotal;
    private BigDecimal orderDiscount;
    private BigDecimal promoCodeDiscount;
    private BigDecimal orderCredit;
    /**
     * Optional review, null until a caller sets it.
     */
    private Review review;
    /**
     * This is the forward side of the Jackson pairing with OrderItem's back reference: the items
     * are written inside the order, and when reading, Jackson sets each item's customerOrder to
     * this order.
     */
    @JsonManagedReference
    private Collection<OrderItem> orderItems;
    /**
     * A flag set by callers; this class does not work out whether the order really is the
     * customer's first.
     */
    private boolean firstCustomerOrder;
    private CustomerOrderAddress customerOrderAddress;
    private Collection<CustomerOrderTax> customerOrderTaxes;
    /**
     * Customer and branch are referenced by Integer id rather than by object, so either may be
     * null while unset.
     */
    private Integer customerId;
    private Integer branchId;
    /**
     * Transaction id and IP address are opaque strings stored without checks.
     */
    private String transId;
    private String ipAddress;
    private String orderDate;
    private String customerType;

    public String getCustomerType() {
        return customerType;
    }

    public void setCustomerType(String customerType) {
        this.customerType = customerType;
    }

    public String getTransId() {
        return transId;
    }

    public void setTransId(String transId) {
        this.transId = transId;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getOrderDate() {
        return orderDate;
    }

    public void setOrderDate(String orderDate) {
        this.orderDate = orderDate;
    }

    public String getSpecialInstructions() {
        return specialInstructions;
    }

    public void setSpecialInstructions(String specialInstructions) {
        this.specialInstructions = specialInstructions;
    }

    public String getCustomerPhone() {
        return customerPhone;
    }

    public void setCustomerPhone(String customerPhone) {
        this.customerPhone = customerPhone;
    }

    public String getCustomerFirstName() {
        return customerFirstName;
    }

    public void setCustomerFirstName(String customerFirstName) {
        this.customerFirstName = customerFirstName;
    }

    public String getCustomerLastName() {
        return customerLastName;
    }

    public void setCustomerLastName(String customerLastName) {
        this.customerLastName = customerLastName;
    }

    public String getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(String orderStatus) {
        this.orderStatus = orderStatus;
    }

    public String getBillingStatus() {
        return billingStatus;
    }

    public void setBillingStatus(String billingStatus) {
        this.billingStatus = billingStatus;
    }

    public String getPrintingStatus() {
        return printingStatus;
    }

    public void setPrintingStatus(String printingStatus) {
        this.printingStatus = printingStatus;
    }

    public String getCreditStatus() {
        return creditStatus;
    }

    public void setCreditStatus(String creditStatus) {
        this.creditStatus = creditStatus;
    }

    /**
     * These boolean accessors use the get prefix rather than is, which JavaBeans and Jackson both
     * accept for a primitive boolean.
     */
    public boolean getPhoneNotify() {
        return phoneNotify;
    }

    public void setPhoneNotify(boolean phoneNotify) {
        this.phoneNotify = phoneNotify;
    }

    public boolean getSendFax() {
        return sendFax;
    }

    public void setSendFax(boolean sendFax) {
        this.sendFax = sendFax;
    }

    public boolean getSendSms() {
        return sendSms;
    }

    public void setSendSms(boolean sendSms) {
        this.sendSms = sendSms;
    }

    public boolean isPreOrdered() {
        return preOrdered;
    }

    public void setPreOrdered(boolean preOrdered) {
        this.preOrdered = preOrdered;
    }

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

    public String getOrderTime() {
        return orderTime;
    }

    public void setOrderTime(String orderTime) {
        this.orderTime = orderTime;
    }

    public String getPromoCode() {
        return promoCode;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    public String getSitePreference() {
        return sitePreference;
    }

    public void setSitePreference(String sitePreference) {
        this.sitePreference = sitePreference;
    }

    public String getPaymentGateway() {
        return paymentGateway;
    }

    public void setPaymentGateway(String paymentGateway) {
        this.paymentGateway = paymentGateway;
    }

    public String getPaymentGatewayReference() {
        return paymentGatewayReference;
    }

    public void setPaymentGatewayReference(String paymentGatewayReference) {
        this.paymentGatewayReference = paymentGatewayReference;
    }

    public String getOrderConfirmationStatus() {
        return orderConfirmationStatus;
    }

    public void setOrderConfirmationStatus(String orderConfirmationStatus) {
        this.orderConfirmationStatus = orderConfirmationStatus;
    }

    public String getOrderConfirmationStatusMessage() {
        return orderConfirmationStatusMessage;
    }

    public void setOrderConfirmationStatusMessage(String orderConfirmationStatusMessage) {
        this.orderConfirmationStatusMessage = orderConfirmationStatusMessage;
    }

    public BigDecimal getDeliveryCharge() {
        return deliveryCharge;
    }

    public void setDeliveryCharge(BigDecimal deliveryCharge) {
        this.deliveryCharge = deliveryCharge;
    }

    public BigDecimal getSurCharge() {
        return surCharge;
    }

    public void setSurCharge(BigDecimal surCharge) {
        this.surCharge = surCharge;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getSubTotal() {
        return subTotal;
    }

    public void setSubTotal(BigDecimal subTotal) {
        this.subTotal = subTotal;
    }

    public BigDecimal getOrderDiscount() {
        return orderDiscount;
    }

    public void setOrderDiscount(BigDecimal orderDiscount) {
        this.orderDiscount = orderDiscount;
    }

    public BigDecimal getPromoCodeDiscount() {
        return promoCodeDiscount;
    }

    public void setPromoCodeDiscount(BigDecimal promoCodeDiscount) {
        this.promoCodeDiscount = promoCodeDiscount;
    }

    public BigDecimal getOrderCredit() {
        return orderCredit;
    }

    public void setOrderCredit(BigDecimal orderCredit) {
        this.orderCredit = orderCredit;
    }

    public Review getReview() {
        return review;
    }

    public void setReview(Review review) {
        this.review = review;
    }

    public CustomerOrderAddress getCustomerOrderAddress() {
        return customerOrderAddress;
    }

    public void setCustomerOrderAddress(CustomerOrderAddress customerOrderAddress) {
        this.customerOrderAddress = customerOrderAddress;
    }

    public Collection<CustomerOrderTax> getCustomerOrderTaxes() {
        return customerOrderTaxes;
    }

    public void setCustomerOrderTaxes(Collection<CustomerOrderTax> customerOrderTaxes) {
        this.customerOrderTaxes = customerOrderTaxes;
    }

    public Integer getCustomerId() {
        return customerId;
    }

    public void setCustomerId(Integer customerId) {
        this.customerId = customerId;
    }

    public Integer getBranchId() {
        return branchId;
    }

    public void setBranchId(Integer branchId) {
        this.branchId = branchId;
    }

    public boolean isFirstCustomerOrder() {
        return firstCustomerOrder;
    }

    public void setFirstCustomerOrder(boolean firstCustomerOrder) {
        this.firstCustomerOrder = firstCustomerOrder;
    }

    /**
     * True only when the instructions hold at least one character above a space: null, "" and "
     * " all give false, while " ok " gives true. Because trim strips every character up to a
     * space, tabs and newlines also count as blank.
     */
    public boolean hasSpecialInstructions() {
        return specialInstructions != null && specialInstructions.trim().length() != 0;
    }

    public Collection<OrderItem> getOrderItems() {
        return orderItems;
    }

    /**
     * Stores the given collection as is and does not set each item's customerOrder, so code that
     * builds an order by hand must link the items itself.
     */
    public void setOrderItems(Collection<OrderItem> orderItems) {
        this.orderItems = orderItems;
    }

    /**
     * Equal only when both orders have the same non-null id; an unsaved order equals nothing, not
     * even itself.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CustomerOrder)) {
            return false;
        }
        return getId() != null && getId().equals(((CustomerOrder)obj).getId());
    }

    /**
     * Superclass hash until an id exists, then class hash plus id hash, so the value changes once
     * an id is assigned.
     */
    @Override
    public int hashCode() {
        if (getId() == null) {
            return super.hashCode();
        }
        return getClass().hashCode() + getId().hashCode();
    }
}
