/*
 * Bundles the outcome of a payment call into one immutable holder. Every field is final and set
 * once in the constructor, and there are no setters, so a caller can read the holder but cannot
 * replace any of its references.
 */
package com.selnenix.core.model;

import org.json.JSONObject;

/**
 * Result of a Spreedly purchase: the transaction JSON on success, otherwise an error and message.
 */
public class CompletionHandlerSpreedly {
    private final JSONObject response;
    private final Boolean success;
    private final Error error;
    private final String message;

    public CompletionHandlerSpreedly(JSONObject response, Boolean success, Error error, String message) {
        this.response = response;
        this.success = success;
        this.error = error;
        this.message = message;
    }

    public JSONObject getResponse() {
        return response;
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
