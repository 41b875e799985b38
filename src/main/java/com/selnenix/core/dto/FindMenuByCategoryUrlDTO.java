/*
 * Holds a category URL string and menu active and archive flags in mutable fields with no
 * validation.
 */
package com.selnenix.core.dto;

public class FindMenuByCategoryUrlDTO {

    private String categoryUrl;
    /**
     * Boxed Boolean flags default to null rather than false, so an unset flag is distinguishable
     * from an explicit false.
     */
    private Boolean menuActive;
    private Boolean menuArchive;

    public String getCategoryUrl() {
        return categoryUrl;
    }

    public void setCategoryUrl(String categoryUrl) {
        this.categoryUrl = categoryUrl;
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
