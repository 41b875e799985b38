package com.selnenix.core.model;

/**
 * Result of looking an order up at Spreedly: status 0 not found, 1 paid, 2 failed; null on error.
 */
public class CompletionHandlerIsAlreadyProcessedOrder {
    /**
     * Fields are final and set only by the constructor, which checks none of them; status and
     * success are boxed, so unboxing a null throws.
     */
    private final Integer status;
    private final Boolean success;
    private final Error error;
    private final String message;

    public CompletionHandlerIsAlreadyProcessedOrder(Integer status, Boolean success, Error error, String message) {
        this.status = status;
        this.success = success;
        this.error = error;
        this.message = message;
    }

    public Integer getStatus() {
        return status;
    }

    public Boolean getSuccess() {
        return success;
    }

    public Error getError() {
        return error;
    }

    public String getMessage() {
        return message;
    }
}
