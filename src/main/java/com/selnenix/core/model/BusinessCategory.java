/*
 * A named category record whose equality, hashing and natural ordering all rest on the inherited
 * id alone, so an unsaved instance with a null id equals nothing, itself included.
 */
package com.selnenix.core.model;

public class BusinessCategory extends Persistable implements Comparable<BusinessCategory> {
    private String                  name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BusinessCategory)) {
            return false;
        }
        return getId() != null && getId().equals(((BusinessCategory)obj).getId());
    }

    @Override
    public int hashCode() {
        if (getId() == null) {
            return super.hashCode();
        }
        return getClass().hashCode() + getId().hashCode();
    }

    /**
     * Orders by id only, and both ids must be non-null or this throws.
     */
    @Override
    public int compareTo(BusinessCategory businessCategory) {
        return getId().compareTo(businessCategory.getId());
    }
}
