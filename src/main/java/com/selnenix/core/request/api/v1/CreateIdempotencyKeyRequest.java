/*
 * Wraps one IdempotencyKeyRequest, a type with no properties of its own, as its only field; the
 * field is null until set.
 */
package com.selnenix.core.request.api.v1;

import com.selnenix.core.paymentgateway.request.IdempotencyKeyRequest;

public class CreateIdempotencyKeyRequest {

    private IdempotencyKeyRequest idempotencyKeyRequest;

    public IdempotencyKeyRequest getIdempotencyKeyRequest() {
        return idempotencyKeyRequest;
    }

    public void setIdempotencyKeyRequest(IdempotencyKeyRequest idempotencyKeyRequest) {
        this.idempotencyKeyRequest = idempotencyKeyRequest;
    }

}
