/*
 * Plain mutable pair of a Branch and a CustomerOrder with no validation; fields start null until
 * set, and getters return the same references the setters received.
 */
package com.selnenix.core.dto;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.CustomerOrder;

public class CalculateDiscountsDTO {

    private Branch branch;
    private CustomerOrder customerOrder;

    public Branch getBranch() {
        return branch;
    }

    public void setBranch(Branch branch) {
        this.branch = branch;
    }

    public CustomerOrder getCustomerOrder() {
        return customerOrder;
    }

    public void setCustomerOrder(CustomerOrder customerOrder) {
        this.customerOrder = customerOrder;
    }

}
