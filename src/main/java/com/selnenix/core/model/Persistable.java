package com.selnenix.core.model;

/**
 * Base of the models: holds the id and gives equality by id. Objects of different classes are
 * never equal; an object without an id is equal only to itself and hashes by identity.
 */
public abstract class Persistable {
    private Integer id;

    public Integer getId() {
        return id;
    }

    /**
     * Changing the id changes hashCode, so don't set it while the object sits in a hash-based
     * collection.
     */
    public void setId(Integer id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // getClass, not instanceof, so subclasses never equal their parent class even with the
        // same id.
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        return id != null && id.equals(((Persistable) obj).getId());
    }

    @Override
    public int hashCode() {
        // An object without an id falls back to the identity hash, matching identity-only
        // equality.
        return id != null ? getClass().hashCode() + id.hashCode() : super.hashCode();
    }
}
