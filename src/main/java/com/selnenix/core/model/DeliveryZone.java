/*
 * Carries the matching keys and money thresholds of one delivery area: a name, a full or two-part
 * zip code, a city and area, a radius, and fee and minimum amounts. Every accessor stores or
 * returns its field directly, and no method here checks a zone against an address or computes a
 * fee.
 */
package com.selnenix.core.model;

import java.math.BigDecimal;

/**
 * One delivery area of a branch; which fields apply depends on the company's delivery zone type.
 */
public class DeliveryZone extends Persistable {
    private String name;
    private String zipCode;
    /**
     * The zip code is also split into two parts beside the whole-code field; this class keeps
     * neither part consistent with zipCode or with the other part.
     */
    private String firstPartZipCode;
    private String secondPartZipCode;
    private String city;
    private String area;
    /**
     * radius and the money fields are BigDecimal and null until set, so arithmetic on them needs a
     * null check. Compare values with compareTo, since equals treats 10 and 10.00 as different.
     */
    private BigDecimal radius;
    /**
     * deliveryFee, minimumDelivery, minimumFreeDelivery and lessThanFreeDeliveryCharge are four
     * independent values; none is derived from another here.
     */
    private BigDecimal deliveryFee;
    private BigDecimal minimumDelivery;
    private BigDecimal minimumFreeDelivery;
    private BigDecimal lessThanFreeDeliveryCharge;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getFirstPartZipCode() {
        return firstPartZipCode;
    }

    public void setFirstPartZipCode(String firstPartZipCode) {
        this.firstPartZipCode = firstPartZipCode;
    }

    public String getSecondPartZipCode() {
        return secondPartZipCode;
    }

    public void setSecondPartZipCode(String secondPartZipCode) {
        this.secondPartZipCode = secondPartZipCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public BigDecimal getRadius() {
        return radius;
    }

    public void setRadius(BigDecimal radius) {
        this.radius = radius;
    }

    public BigDecimal getDeliveryFee() {
        return deliveryFee;
    }

    public void setDeliveryFee(BigDecimal deliveryFee) {
        this.deliveryFee = deliveryFee;
    }

    public BigDecimal getMinimumDelivery() {
        return minimumDelivery;
    }

    public void setMinimumDelivery(BigDecimal minimumDelivery) {
        this.minimumDelivery = minimumDelivery;
    }

    public BigDecimal getMinimumFreeDelivery() {
        return minimumFreeDelivery;
    }

    public void setMinimumFreeDelivery(BigDecimal minimumFreeDelivery) {
        this.minimumFreeDelivery = minimumFreeDelivery;
    }

    public BigDecimal getLessThanFreeDeliveryCharge() {
        return lessThanFreeDeliveryCharge;
    }

    public void setLessThanFreeDeliveryCharge(BigDecimal lessThanFreeDeliveryCharge) {
        this.lessThanFreeDeliveryCharge = lessThanFreeDeliveryCharge;
    }
}
