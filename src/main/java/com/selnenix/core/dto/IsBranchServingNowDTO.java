/*
 * Holds a branch id, order type, a minute count and a time zone id, all as objects that start
 * null.
 */
package com.selnenix.core.dto;

public class IsBranchServingNowDTO {

    private Integer branchId;
    private String orderType;
    /**
     * Boxed Integer, so an unset value is null, not 0.
     */
    private Integer minsBeforeClose;
    /**
     * Kept as a plain string; nothing here parses or checks it as a zone id.
     */
    private String timeZoneId;

    public Integer getBranchId() {
        return branchId;
    }

    public void setBranchId(Integer branchId) {
        this.branchId = branchId;
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public Integer getMinsBeforeClose() {
        return minsBeforeClose;
    }

    public void setMinsBeforeClose(Integer minsBeforeClose) {
        this.minsBeforeClose = minsBeforeClose;
    }

    public String getTimeZoneId() {
        return timeZoneId;
    }

    public void setTimeZoneId(String timeZoneId) {
        this.timeZoneId = timeZoneId;
    }

}
