/*
 * Pairs a language with a country and a default flag. isDefault is a Boolean, so an unset flag is
 * null, and unboxing it into a boolean throws.
 */
package com.selnenix.core.model;

public class LanguageLocale extends Persistable {
    private String language;
    private String country;
    private Boolean isDefault;

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public Boolean getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(Boolean isDefault) {
        this.isDefault = isDefault;
    }
}
