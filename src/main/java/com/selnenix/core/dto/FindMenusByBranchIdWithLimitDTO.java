/*
 * Carries a branch id, menu active and archive flags, and a DataTablesRequest in four mutable
 * fields that start null and are never validated.
 */
package com.selnenix.core.dto;

import com.selnenix.core.request.DataTablesRequest;

public class FindMenusByBranchIdWithLimitDTO {

    private Integer branchId;
    /**
     * A null flag is distinct from false and throws NullPointerException if auto-unboxed.
     */
    private Boolean menuActive;
    private Boolean menuArchive;
    /**
     * Stored by reference, not copied; the getter returns the same instance the setter received.
     */
    private DataTablesRequest dataTablesRequest;

    public Integer getBranchId() {
        return branchId;
    }

    public void setBranchId(Integer branchId) {
        this.branchId = branchId;
    }

    public Boolean getMenuActive() {
        return menuActive;
    }

    public void setMenuActive(Boolean menuActive) {
        this.menuActive = menuActive;
    }

    public Boolean getMenuArchive() {
        return menuArchive;
    }

    public void setMenuArchive(Boolean menuArchive) {
        this.menuArchive = menuArchive;
    }

    public DataTablesRequest getDataTablesRequest() {
        return dataTablesRequest;
    }

    public void setDataTablesRequest(DataTablesRequest dataTablesRequest) {
        this.dataTablesRequest = dataTablesRequest;
    }

}
