/*
 * Holds a branch's menu: its branch id, names and descriptions in numbered variants, the names of
 * the extra languages, and the categories it lists. Every accessor reads or writes its field
 * directly, so picking the text for a language is left to callers.
 */
package com.selnenix.core.model;

import java.util.Collection;

/**
 * Texts come in up to three languages; language2 and language3 name the second and third.
 */
public class Menu extends Persistable {
    /**
     * An Integer, so an unset branch id is null, not zero.
     */
    private Integer branchId;
    /**
     * Names run name1 to name3, but descriptions run description, description2, description3, so
     * the first-language description has no 1 suffix; the accessor names follow the fields
     * exactly.
     */
    private String name1;
    private String name2;
    private String name3;
    private String description;
    private String description2;
    private String description3;
    private String language2;
    private String language3;
    /**
     * Null until set and returned as the same instance, so adding a category through the getter
     * changes this menu.
     */
    private Collection<Category> categories;

    public Integer getBranchId() {
        return branchId;
    }

    public void setBranchId(Integer branchId) {
        this.branchId = branchId;
    }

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription2() {
        return description2;
    }

    public void setDescription2(String description2) {
        this.description2 = description2;
    }

    public String getDescription3() {
        return description3;
    }

    public void setDescription3(String description3) {
        this.description3 = description3;
    }

    public String getLanguage2() {
        return language2;
    }

    public void setLanguage2(String language2) {
        this.language2 = language2;
    }

    public String getLanguage3() {
        return language3;
    }

    public void setLanguage3(String language3) {
        this.language3 = language3;
    }

    public Collection<Category> getCategories() {
        return categories;
    }

    public void setCategories(Collection<Category> categories) {
        this.categories = categories;
    }
}
