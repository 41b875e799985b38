package com.selnenix.core.model;

/**
 * Order types; ALL is used by taxes that apply to every order type.
 */
public enum OrderType {
    /**
     * ALL is the only constant; name() gives the text ALL.
     */
    ALL
}
