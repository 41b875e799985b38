/*
 * Holds a cuisine's name with a numeric value and a selection flag. The primitives default to zero
 * and false, so a fresh instance reads as unselected with number 0.
 */
package com.selnenix.core.model;

/**
 * number and selected are filled on the client only.
 */
public class CuisineType extends Persistable {
    private String name;
    private int number;
    private boolean selected;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
