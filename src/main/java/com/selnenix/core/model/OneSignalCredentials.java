/*
 * Pairs a customer id with a push player id; equality and hashing come from the inherited
 * Persistable id, not from these two fields.
 */
package com.selnenix.core.model;

/**
 * Push notification player id of a customer's device.
 */
public class OneSignalCredentials extends Persistable {
    private Integer customerID;
    /**
     * Stored exactly as set; no format or length check is made here.
     */
    private String playerID;

    public Integer getCustomerID() {
        return customerID;
    }

    public void setCustomerID(Integer customerID) {
        this.customerID = customerID;
    }

    public String getPlayerID() {
        return playerID;
    }

    public void setPlayerID(String playerID) {
        this.playerID = playerID;
    }
}
