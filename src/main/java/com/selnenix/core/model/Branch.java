/*
 * Aggregates a branch's contact and location text, its notification and feature flags, and
 * references to its schedules, delivery areas, discount rules, payment options, services, taxes
 * and one payment gateway object. Every accessor reads or writes its field directly, so each
 * collection getter hands back the very instance that was set, and each collection is null until
 * set. No method here links one field to another; any rule tying them together, such as which
 * opening times apply, is applied outside this class.
 */
package com.selnenix.core.model;

import com.selnenix.core.paymentgateway.Spreedly;
import com.selnenix.core.rule.OrderDiscountRule;
import com.selnenix.core.rule.PromoCodeDiscountRule;

import java.util.Collection;

/**
 * A store of a company with its settings and the collections the app reads.
 */
public class Branch extends Persistable {
    private String name;
    private String addressLine1;
    private String addressLine2;
    private String postCode;
    private String phone;
    /**
     * Latitude and longitude are held as text, not numbers, so a caller must parse them before any
     * distance or map arithmetic and must handle a null or non-numeric value itself.
     */
    private String latitude;
    private String longitude;
    /**
     * Stored as an unparsed string; nothing here checks that it names a valid zone.
     */
    private String timeZone;
    private String locationWebLogoUrl;
    /**
     * Free text; this class places no restriction on which values it may hold.
     */
    private String orderConfirmationSetting;
    /**
     * These primitive flags default to false when unset, unlike the Boolean fields of Customer, so
     * a missing value cannot be told apart from an explicit false.
     */
    private boolean clientPhoneNotify;
    private boolean clientSendFax;
    private boolean clientSendSms;
    private boolean hasPreOrdering;
    private boolean hasReviews;
    /**
     * Collection fields start null, not empty, so callers iterating them must guard against null
     * until a setter has run.
     */
    private Collection<CuisineType> cuisineTypes;
    /**
     * Date-specific hours sit beside the weekly hours in separate collections; this class neither
     * merges them nor decides which one wins for a given day.
     */
    private Collection<DateOpeningTime> dateOpeningTimes;
    private Collection<DayOpeningTime> dayOpeningTimes;
    private Collection<DeliveryZone> deliveryZones;
    private Collection<LocationMetaData> locationMetaDatas;
    /**
     * Order discount rules and promo code rules are separate collections of separate types;
     * nothing here ensures that a rule appears in only one of them.
     */
    private Collection<OrderDiscountRule> orderDiscountRules;
    private Collection<PromoCodeDiscountRule> promoCodeDiscountRules;
    private Collection<PaymentMethod> paymentMethods;
    private Collection<Service> services;
    private Collection<Tax> taxes;
    /**
     * A single gateway object rather than a collection, so a branch refers to at most one, and the
     * field is null when none has been set.
     */
    private Spreedly spreedly;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddressLine1() {
        return addressLine1;
    }

    public void setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1;
    }

    public String getAddressLine2() {
        return addressLine2;
    }

    public void setAddressLine2(String addressLine2) {
        this.addressLine2 = addressLine2;
    }

    public String getPostCode() {
        return postCode;
    }

    public void setPostCode(String postCode) {
        this.postCode = postCode;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getLocationWebLogoUrl() {
        return locationWebLogoUrl;
    }

    public void setLocationWebLogoUrl(String locationWebLogoUrl) {
        this.locationWebLogoUrl = locationWebLogoUrl;
    }

    public String getOrderConfirmationSetting() {
        return orderConfirmationSetting;
    }

    public void setOrderConfirmationSetting(String orderConfirmationSetting) {
        this.orderConfirmationSetting = orderConfirmationSetting;
    }

    public boolean getClientPhoneNotify() {
        return clientPhoneNotify;
    }

    public void setClientPhoneNotify(boolean clientPhoneNotify) {
        this.clientPhoneNotify = clientPhoneNotify;
    }

    public boolean getClientSendFax() {
        return clientSendFax;
    }

    public void setClientSendFax(boolean clientSendFax) {
        this.clientSendFax = clientSendFax;
    }

    public boolean getClientSendSms() {
        return clientSendSms;
    }

    public void setClientSendSms(boolean clientSendSms) {
        this.clientSendSms = clientSendSms;
    }

    public boolean getHasPreOrdering() {
        return hasPreOrdering;
    }

    public void setHasPreOrdering(boolean hasPreOrdering) {
        this.hasPreOrdering = hasPreOrdering;
    }

    public boolean getHasReviews() {
        return hasReviews;
    }

    public void setHasReviews(boolean hasReviews) {
        this.hasReviews = hasReviews;
    }

    /**
     * Returns the stored collection itself, not a copy, so edits made through the result change
     * this branch.
     */
    public Collection<CuisineType> getCuisineTypes() {
        return cuisineTypes;
    }

    /**
     * Keeps the caller's collection by reference, so later changes the caller makes to it show
     * through this branch.
     */
    public void setCuisineTypes(Collection<CuisineType> cuisineTypes) {
        this.cuisineTypes = cuisineTypes;
    }

    public Collection<DateOpeningTime> getDateOpeningTimes() {
        return dateOpeningTimes;
    }

    public void setDateOpeningTimes(Collection<DateOpeningTime> dateOpeningTimes) {
        this.dateOpeningTimes = dateOpeningTimes;
    }

    public Collection<DayOpeningTime> getDayOpeningTimes() {
        return dayOpeningTimes;
    }

    public void setDayOpeningTimes(Collection<DayOpeningTime> dayOpeningTimes) {
        this.dayOpeningTimes = dayOpeningTimes;
    }

    public Collection<DeliveryZone> getDeliveryZones() {
        return deliveryZones;
    }

    public void setDeliveryZones(Collection<DeliveryZone> deliveryZones) {
        this.deliveryZones = deliveryZones;
    }

    public Collection<LocationMetaData> getLocationMetaDatas() {
        return locationMetaDatas;
    }

    public void setLocationMetaDatas(Collection<LocationMetaData> locationMetaDatas) {
        this.locationMetaDatas = locationMetaDatas;
    }

    public Collection<OrderDiscountRule> getOrderDiscountRules() {
        return orderDiscountRules;
    }

    public void setOrderDiscountRules(Collection<OrderDiscountRule> orderDiscountRules) {
        this.orderDiscountRules = orderDiscountRules;
    }

    public Collection<PromoCodeDiscountRule> getPromoCodeDiscountRules() {
        return promoCodeDiscountRules;
    }

    public void setPromoCodeDiscountRules(Collection<PromoCodeDiscountRule> promoCodeDiscountRules) {
        this.promoCodeDiscountRules = promoCodeDiscountRules;
    }

    public Collection<PaymentMethod> getPaymentMethods() {
        return paymentMethods;
    }

    public void setPaymentMethods(Collection<PaymentMethod> paymentMethods) {
        this.paymentMethods = paymentMethods;
    }

    public Collection<Service> getServices() {
        return services;
    }

    public void setServices(Collection<Service> services) {
        this.services = services;
    }

    public Collection<Tax> getTaxes() {
        return taxes;
    }

    public void setTaxes(Collection<Tax> taxes) {
        this.taxes = taxes;
    }

    public Spreedly getSpreedly() {
        return spreedly;
    }

    public void setSpreedly(Spreedly spreedly) {
        this.spreedly = spreedly;
    }
}
