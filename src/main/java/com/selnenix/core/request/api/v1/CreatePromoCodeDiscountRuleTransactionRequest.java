/*
 * Wraps one PromoCodeDiscountRuleTransaction as its only field, so the request body nests that
 * object under a single property; the field is null until set.
 */
package com.selnenix.core.request.api.v1;

import com.selnenix.core.rule.transaction.PromoCodeDiscountRuleTransaction;

public class CreatePromoCodeDiscountRuleTransactionRequest {

    private PromoCodeDiscountRuleTransaction promoCodeDiscountRuleTransaction;

    public PromoCodeDiscountRuleTransaction getPromoCodeDiscountRuleTransaction() {
        return promoCodeDiscountRuleTransaction;
    }

    public void setPromoCodeDiscountRuleTransaction(PromoCodeDiscountRuleTransaction promoCodeDiscountRuleTransaction) {
        this.promoCodeDiscountRuleTransaction = promoCodeDiscountRuleTransaction;
    }

}
