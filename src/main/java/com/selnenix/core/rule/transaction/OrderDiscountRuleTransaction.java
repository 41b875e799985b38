package com.selnenix.core.rule.transaction;

import com.selnenix.core.model.Persistable;

/**
 * One use of an order discount rule by a customer; the app only counts them.
 */
public class OrderDiscountRuleTransaction extends Persistable {
}
