/*
 * Holds an order type string and a collection of Service objects.
 */
package com.selnenix.core.dto;

import com.selnenix.core.model.Service;

import java.util.Collection;

public class GetOrderIntervalDTO {

    private String orderType;
    /**
     * The setter stores the caller's collection itself, not a copy, so later changes to it show
     * through getServices.
     */
    private Collection<Service> services;

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public Collection<Service> getServices() {
        return services;
    }

    public void setServices(Collection<Service> services) {
        this.services = services;
    }

}
