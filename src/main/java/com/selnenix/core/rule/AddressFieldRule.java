/*
 * Persistable record for one address field, named by fieldName, with two independent flags. Both
 * display and required default to false, and nothing here stops required being true while display
 * is false.
 */
package com.selnenix.core.rule;

import com.selnenix.core.model.Persistable;

/**
 * Whether a company shows and requires one address field.
 */
public class AddressFieldRule extends Persistable {
    private String fieldName;
    private boolean display;
    private boolean required;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public boolean isDisplay() {
        return display;
    }

    public void setDisplay(boolean display) {
        this.display = display;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }
}
