/*
 * Holds one selectable choice: three name slots, a price and the option groups it opens. Those
 * groups hold options again, so an option tree can nest several levels deep.
 */
package com.selnenix.core.model;

import java.math.BigDecimal;
import java.util.Collection;

/**
 * An option may open further option groups (hasOptionGroups).
 */
public class Option extends Persistable {
    /**
     * name1 to name3 are separate slots, each read and written on its own; nothing here falls back
     * from one to another.
     */
    private String name1;
    private String name2;
    private String name3;
    private BigDecimal price;
    /**
     * Stored apart from optionGroups and not derived from it, so whoever fills the collection also
     * sets this flag.
     */
    private boolean hasOptionGroups;
    /**
     * Held by reference: the getter returns this same collection, so edits made through it reach
     * this option.
     */
    private Collection<OptionGroup> optionGroups;

    public String getName1() {
        return name1;
    }

    public void setName1(String name1) {
        this.name1 = name1;
    }

    public String getName2() {
        return name2;
    }

    public void setName2(String name2) {
        this.name2 = name2;
    }

    public String getName3() {
        return name3;
    }

    public void setName3(String name3) {
        this.name3 = name3;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public boolean getHasOptionGroups() {
        return hasOptionGroups;
    }

    public void setHasOptionGroups(boolean hasOptionGroups) {
        this.hasOptionGroups = hasOptionGroups;
    }

    public Collection<OptionGroup> getOptionGroups() {
        return optionGroups;
    }

    public void setOptionGroups(Collection<OptionGroup> optionGroups) {
        this.optionGroups = optionGroups;
    }
}
