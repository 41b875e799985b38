package com.selnenix.core.response;

/**
 * Answer to a PayPal payment check; only received whole.
 */
public class PayPalPaymentResponse {
}
