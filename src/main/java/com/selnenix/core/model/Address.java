/*
 * Extends Persistable with a customer id, archive and default flags, and a collection of
 * AddressField entries, all in mutable fields.
 */
package com.selnenix.core.model;

import java.util.Collection;

public class Address extends Persistable {
    private Integer customerId;
    /**
     * Primitive booleans, so both flags default to false instead of null.
     */
    private boolean archive;
    private boolean isDefault;
    private Collection<AddressField> addressFields;

    public Integer getCustomerId() {
        return customerId;
    }

    public void setCustomerId(Integer customerId) {
        this.customerId = customerId;
    }

    public boolean isArchive() {
        return archive;
    }

    public void setArchive(boolean archive) {
        this.archive = archive;
    }

    public boolean getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public Collection<AddressField> getAddressFields() {
        return addressFields;
    }

    /**
     * The caller's collection is stored itself, not copied, so later edits show through
     * getAddressFields.
     */
    public void setAddressFields(Collection<AddressField> addressFields) {
        this.addressFields = addressFields;
    }
}
