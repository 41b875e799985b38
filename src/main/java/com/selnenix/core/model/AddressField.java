/*
 * Holds one named field of an address as three plain strings: a key, the entered value and a
 * display label. Each string is set and read through a matching accessor that does no checking.
 */
package com.selnenix.core.model;

public class AddressField extends Persistable {
    private String fieldName;
    private String fieldValue;
    private String label;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(String fieldValue) {
        this.fieldValue = fieldValue;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
