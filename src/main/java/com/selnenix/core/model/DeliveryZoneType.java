package com.selnenix.core.model;

/**
 * Values of Company.deliveryZoneType that the app compares against.
 */
public enum DeliveryZoneType {
    /**
     * Renaming a constant changes its name(), which valueOf and any comparison by name depend on.
     */
    CITYAREA, ZIPCODE, ZIPCODE2
}
