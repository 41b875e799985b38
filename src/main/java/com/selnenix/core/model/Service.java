/*
 * Describes one ordering service for a branch, holding its order type, two integer timing
 * settings, several boolean flags and the branch id, with equality tied to the persisted id.
 */
package com.selnenix.core.model;

public class Service extends Persistable {

	private String orderType;

	/**
	 * Primitive ints and booleans default to 0 and false, so a new Service reports zero for both
	 * timing values and every flag off.
	 */
	private int orderTime;

	private int minsBeforeClose;

	private boolean active;

	private boolean servingNow;

	private boolean hasPreOrdering;

	private boolean orderForNow;

	private boolean hasPreOrderSettings;

	private Integer branchId;


	public String getOrderType() {
		return orderType;
	}


	public void setOrderType(String orderType) {
		this.orderType = orderType;
	}


	public int getOrderTime() {
		return orderTime;
	}


	public void setOrderTime(int orderTime) {
		this.orderTime = orderTime;
	}


	public int getMinsBeforeClose() {
		return minsBeforeClose;
	}


	public void setMinsBeforeClose(int minsBeforeClose) {
		this.minsBeforeClose = minsBeforeClose;
	}


	public boolean isActive() {
		return active;
	}


	public void setActive(boolean active) {
		this.active = active;
	}


	public boolean isServingNow() {
		return servingNow;
	}


	public void setServingNow(boolean servingNow) {
		this.servingNow = servingNow;
	}

	/**
	 * These three boolean accessors use a get prefix instead of is, so bean tools see properties
	 * named hasPreOrdering, orderForNow and hasPreOrderSettings.
	 */
	public boolean getHasPreOrdering() {
		return hasPreOrdering;
	}


	public void setHasPreOrdering(boolean hasPreOrdering) {
		this.hasPreOrdering = hasPreOrdering;
	}


	public boolean getOrderForNow() {
		return orderForNow;
	}


	public void setOrderForNow(boolean orderForNow) {
		this.orderForNow = orderForNow;
	}


	public boolean getHasPreOrderSettings() {
		return hasPreOrderSettings;
	}


	public void setHasPreOrderSettings(boolean hasPreOrderSettings) {
		this.hasPreOrderSettings = hasPreOrderSettings;
	}


	public Integer getBranchId() {
		return branchId;
	}


	public void setBranchId(Integer branchId) {
		this.branchId = branchId;
	}


	@Override
	public boolean equals(Object obj) {
		// The instanceof check lets a subclass instance equal a Service with the same id. A null
		// id on this object gives false whatever the other object is.
		return obj instanceof Service && getId() != null && getId().equals(((Service)obj).getId());
	}

	@Override
	public int hashCode() {
		return this.getId() != null ? this.getClass().hashCode() + this.getId().hashCode() : super.hashCode();
	}

}
