/*
 * Holds a category id and two menu flags, active and archive, all boxed, so any of the three can
 * be null.
 */
package com.selnenix.core.dto;

public class FindMenuByCategoryIdDTO {

    private Integer categoryId;
    /**
     * Tri-state: true, false, or null when never set; unboxing null throws NullPointerException.
     */
    private Boolean menuActive;
    private Boolean menuArchive;

    public Integer getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(Integer categoryId) {
        this.categoryId = categoryId;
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
