/*
 * Keeps a branch's cart of order items in a linked list. Callers can add or merge items, replace
 * one by id, or step a quantity up or down. The total is recomputed from the items' purchase
 * subtotals on every read.
 */
package com.selnenix.core.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

public class ShoppingCart implements Serializable {

	private Collection<OrderItem> items = new LinkedList<>();

	private BigDecimal value;
	
	private Integer branchId;
	

	public Integer getBranchId() {
		return branchId;
	}

	public void setBranchId(Integer branchId) {
		this.branchId = branchId;
	}

	public Collection<OrderItem> getItems() {
		return items;
	}


	public void setItems(Collection<OrderItem> items) {
		this.items = items;
	}

	@JsonIgnore
	public void decrementOrderItem(String orderItemId) {

		Iterator<OrderItem> iterator = items.iterator();
		while(iterator.hasNext()) {
			OrderItem item = iterator.next();
			// Matches on orderItemId, so each item's id must be non-null, and only the first match
			// is changed.
			if(item.getOrderItemId().equals(orderItemId)) {
				if(item.getQuantity() == 1) {
					// Removing through the collection rather than the iterator works only because
					// the loop breaks right after; another next call would throw
					// ConcurrentModificationException.
					items.remove(item);
				}
				else {
					item.setQuantity(item.getQuantity() - 1);
				}

			break;
			}
		}

	}
	
	@JsonIgnore
	public void incrementOrderItem(String orderItemId) {

		for(OrderItem orderItem: items) {
			if(orderItem.getOrderItemId().equals(orderItemId)) {
				orderItem.setQuantity(orderItem.getQuantity() + 1);
				break;
			}
		}

	}

	@JsonIgnore
	public void replaceOrderItem(OrderItem newOrderItem) {

		Collection<OrderItem> newCollection = new LinkedList<OrderItem>();

		for(OrderItem existingItem: items) {
			if(existingItem.getOrderItemId().equals(newOrderItem.getOrderItemId())) {
				newCollection.add(newOrderItem);
			}
			else {
				newCollection.add(existingItem);
			}
		}
		
		// Swaps in a new list, so a collection obtained earlier from getItems no longer reflects
		// the cart.
		items = new LinkedList<OrderItem>(newCollection);

	}

	@JsonIgnore
	public void addOrderItem(OrderItem item) {
		boolean found = false;
		for(OrderItem existingItem: items) {

			// Merging relies on OrderItem.equals; for example, an existing quantity of 2 plus an
			// equal item of quantity 3 becomes one item of 5.
			if(existingItem.equals(item)) {
				existingItem.setQuantity(existingItem.getQuantity() +item.getQuantity());
				found = true;
				break;
			}
		}

		if(!found) {
			items.add(item);
		}
	}

	@JsonIgnore
	public void clear() {
		items.clear();
	}

	@JsonIgnore
	public int getItemCount() {
		return items.size();
	}


	public BigDecimal getValue() {

		// Rebuilt from zero on every call, so an empty cart gives 0 and no earlier value survives.
		value = BigDecimal.ZERO;

		for(OrderItem orderItem: items) {
			value = value.add(orderItem.getPurchaseSubTotal());
		}

		return value;
	}

}
