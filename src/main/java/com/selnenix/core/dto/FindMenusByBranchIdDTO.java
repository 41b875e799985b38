/*
 * Stores a branch id and two menu flags as Integer and Boolean objects, so an instance built with
 * the no-arg constructor has all three null.
 */
package com.selnenix.core.dto;

public class FindMenusByBranchIdDTO {

    private Integer branchId;
    /**
     * Null, true and false are all possible states here.
     */
    private Boolean menuActive;
    private Boolean menuArchive;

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

}
