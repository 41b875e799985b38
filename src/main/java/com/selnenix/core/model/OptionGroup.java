/*
 * Collects options under three name slots and a choice range. Each Option can hold further groups,
 * and Product holds groups as well, forming a nested option tree.
 */
package com.selnenix.core.model;

import java.util.Collection;

/**
 * How many of its options may be chosen: minChoice to maxChoice.
 */
public class OptionGroup extends Persistable {
    private String name1;
    private String name2;
    private String name3;
    /**
     * Both bounds are ints and default to 0 when never set; no check here keeps minChoice at or
     * below maxChoice, or either at zero or above.
     */
    private int minChoice;
    private int maxChoice;
    /**
     * Code that walks this tree recursively stops at options whose own group collection is null or
     * empty.
     */
    private Collection<Option> options;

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

    public int getMinChoice() {
        return minChoice;
    }

    public void setMinChoice(int minChoice) {
        this.minChoice = minChoice;
    }

    public int getMaxChoice() {
        return maxChoice;
    }

    public void setMaxChoice(int maxChoice) {
        this.maxChoice = maxChoice;
    }

    public Collection<Option> getOptions() {
        return options;
    }

    public void setOptions(Collection<Option> options) {
        this.options = options;
    }
}
