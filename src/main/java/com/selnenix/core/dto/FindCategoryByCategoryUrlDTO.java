/*
 * Holds a category URL plus active and archive flags.
 */
package com.selnenix.core.dto;

public class FindCategoryByCategoryUrlDTO {

    private String categoryUrl;
    /**
     * Boolean rather than boolean, so each flag has a third state, null, distinct from true and
     * false; unboxing a null Boolean throws NullPointerException.
     */
    private Boolean active;
    private Boolean archive;

    public String getCategoryUrl() {
        return categoryUrl;
    }

    public void setCategoryUrl(String categoryUrl) {
        this.categoryUrl = categoryUrl;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public Boolean getArchive() {
        return archive;
    }

    public void setArchive(Boolean archive) {
        this.archive = archive;
    }

}
