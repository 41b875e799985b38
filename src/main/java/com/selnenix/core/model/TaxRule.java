package com.selnenix.core.model;

/**
 * Which part of an order a tax is charged on (Tax.taxRule holds the name).
 */
public enum TaxRule {
    /**
     * Tax.taxRule holds name(), so renaming a constant stops existing text from matching it.
     */
    APPLY_ON_FOOD, APPLY_ON_SUBTOTAL, APPLY_ON_FOOD_AND_DELIVERY_FEE, APPLY_ON_FOOD_AND_CARD_FEE
}
