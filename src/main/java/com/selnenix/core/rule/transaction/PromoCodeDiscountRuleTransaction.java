package com.selnenix.core.rule.transaction;

import com.selnenix.core.model.Persistable;

/**
 * One use of a promo code rule by a customer; the app only counts them.
 */
public class PromoCodeDiscountRuleTransaction extends Persistable {
}
