package com.selnenix.core.model;

/**
 * One row of the pre-order date or time picker.
 */
public class Picker {
    private String name;
    /**
     * Defaults to false until set; the getter is named getSelected, not isSelected.
     */
    private boolean selected;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
