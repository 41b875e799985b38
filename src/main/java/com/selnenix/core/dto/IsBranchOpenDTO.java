/*
 * Holds a Branch, an int interval and an order type string in mutable fields.
 */
package com.selnenix.core.dto;

import com.selnenix.core.model.Branch;

public class IsBranchOpenDTO {

    private Branch branch;
    /**
     * Primitive int, so it defaults to 0 rather than null, unlike the object fields beside it.
     */
    private int interval;
    private String orderType;

    public Branch getBranch() {
        return branch;
    }

    public void setBranch(Branch branch) {
        this.branch = branch;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

}
