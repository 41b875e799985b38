/*
 * Wraps one Branch as its only field for creation; the field is null until set.
 */
package com.selnenix.core.request.api.v1;

import com.selnenix.core.model.Branch;

public class CreateBranchRequest {

    private Branch branch;

    public Branch getBranch() {
        return branch;
    }

    public void setBranch(Branch branch) {
        this.branch = branch;
    }

}
