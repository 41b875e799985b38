/*
 * Stores a branch's Spreedly environment key, access secret, gateway token and gateway type as
 * strings, with id-based equality inherited from Persistable.
 */
package com.selnenix.core.paymentgateway;

import com.selnenix.core.model.Persistable;

/**
 * Spreedly credentials and gateway of a branch.
 */
public class Spreedly extends Persistable {
    private String environmentKey;
    /**
     * Returned unchanged by its getter; nothing in this class transforms it.
     */
    private String accessSecret;
    private String paymentGatewayToken;
    /**
     * Free text; no list of allowed gateway types is checked here.
     */
    private String gatewayType;

    public String getEnvironmentKey() {
        return environmentKey;
    }

    public void setEnvironmentKey(String environmentKey) {
        this.environmentKey = environmentKey;
    }

    public String getAccessSecret() {
        return accessSecret;
    }

    public void setAccessSecret(String accessSecret) {
        this.accessSecret = accessSecret;
    }

    public String getPaymentGatewayToken() {
        return paymentGatewayToken;
    }

    public void setPaymentGatewayToken(String paymentGatewayToken) {
        this.paymentGatewayToken = paymentGatewayToken;
    }

    public String getGatewayType() {
        return gatewayType;
    }

    public void setGatewayType(String gatewayType) {
        this.gatewayType = gatewayType;
    }
}
