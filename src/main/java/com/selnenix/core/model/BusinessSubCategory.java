/*
 * A named subcategory that holds its category as a plain Integer id, not an object reference, so
 * nothing here checks that the id names a real category.
 */
package com.selnenix.core.model;

public class BusinessSubCategory extends Persistable {
    private String name;
    private Integer businessCategoryId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getBusinessCategoryId() {
        return businessCategoryId;
    }

    public void setBusinessCategoryId(Integer businessCategoryId) {
        this.businessCategoryId = businessCategoryId;
    }

    /**
     * An instance with a null id equals nothing, itself included; once saved, equality and hash
     * follow the id alone, and name and category id are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BusinessSubCategory)) {
            return false;
        }
        return getId() != null && getId().equals(((BusinessSubCategory)obj).getId());
    }

    @Override
    public int hashCode() {
        if (getId() == null) {
            return super.hashCode();
        }
        return getClass().hashCode() + getId().hashCode();
    }
}
