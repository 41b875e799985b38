/*
 * Holds a company's settings and its related collections as a mutable bean: names and URLs as
 * strings, three boolean flags, a country, one company locale, and collections of locales,
 * websites, templates, address field rules and integrations. It runs no logic of its own beyond
 * id-keyed equality and hashing. Each getter returns the stored reference and each setter replaces
 * it without copying, so callers share and can change the same collection. Nothing here ties the
 * single companyLocale to the companyLocales collection or checks that it belongs to it.
 */
package com.selnenix.core.model;

import com.selnenix.core.rule.AddressFieldRule;

import java.util.Collection;

public class Company extends Persistable {
    private String name;
    private String description;
    private String locationWebLogoUrl;
    /**
     * Company type and delivery zone type are free strings; no set of allowed values is enforced
     * here.
     */
    private String companyType;
    private String deliveryZoneType;
    /**
     * All three flags default to false on a new instance until a setter runs.
     */
    private boolean active;
    private boolean archive;
    private boolean clientSendPushNotification;
    private String iOSAppURL;
    private String androidAppURL;
    private String salesCompanyName;
    private String salesCompanyWebsite;
    private String primaryWebHost;
    /**
     * Every collection starts as null, not empty, until its setter runs, so callers must check for
     * null before iterating.
     */
    private Collection<CompanyLocale> companyLocales;
    private Collection<LanguageLocale> languageLocales;
    private Collection<Website> websites;
    private Collection<CompanyTemplate> companyTemplates;
    private Collection<AddressFieldRule> addressFieldRules;
    private Collection<CompanyIntegration> companyIntegrations;
    private CompanyLocale companyLocale;
    private Country country;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLocationWebLogoUrl() {
        return locationWebLogoUrl;
    }

    public void setLocationWebLogoUrl(String locationWebLogoUrl) {
        this.locationWebLogoUrl = locationWebLogoUrl;
    }

    public String getCompanyType() {
        return companyType;
    }

    public void setCompanyType(String companyType) {
        this.companyType = companyType;
    }

    public String getDeliveryZoneType() {
        return deliveryZoneType;
    }

    public void setDeliveryZoneType(String deliveryZoneType) {
        this.deliveryZoneType = deliveryZoneType;
    }

    /**
     * Active and archive are separate flags; nothing in this class stops both from being true at
     * once.
     */
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isArchive() {
        return archive;
    }

    public void setArchive(boolean archive) {
        this.archive = archive;
    }

    public boolean isClientSendPushNotification() {
        return clientSendPushNotification;
    }

    public void setClientSendPushNotification(boolean clientSendPushNotification) {
        this.clientSendPushNotification = clientSendPushNotification;
    }

    public String getiOSAppURL() {
        return iOSAppURL;
    }

    public void setiOSAppURL(String iOSAppURL) {
        this.iOSAppURL = iOSAppURL;
    }

    public String getAndroidAppURL() {
        return androidAppURL;
    }

    public void setAndroidAppURL(String androidAppURL) {
        this.androidAppURL = androidAppURL;
    }

    public String getSalesCompanyName() {
        return salesCompanyName;
    }

    public void setSalesCompanyName(String salesCompanyName) {
        this.salesCompanyName = salesCompanyName;
    }

    public String getSalesCompanyWebsite() {
        return salesCompanyWebsite;
    }

    public void setSalesCompanyWebsite(String salesCompanyWebsite) {
        this.salesCompanyWebsite = salesCompanyWebsite;
    }

    /**
     * Stored exactly as given, with no format or host validation.
     */
    public String getPrimaryWebHost() {
        return primaryWebHost;
    }

    public void setPrimaryWebHost(String primaryWebHost) {
        this.primaryWebHost = primaryWebHost;
    }

    public Collection<CompanyLocale> getCompanyLocales() {
        return companyLocales;
    }

    public void setCompanyLocales(Collection<CompanyLocale> companyLocales) {
        this.companyLocales = companyLocales;
    }

    public Collection<LanguageLocale> getLanguageLocales() {
        return languageLocales;
    }

    public void setLanguageLocales(Collection<LanguageLocale> languageLocales) {
        this.languageLocales = languageLocales;
    }

    public Collection<Website> getWebsites() {
        return websites;
    }

    public void setWebsites(Collection<Website> websites) {
        this.websites = websites;
    }

    public Collection<CompanyTemplate> getCompanyTemplates() {
        return companyTemplates;
    }

    public void setCompanyTemplates(Collection<CompanyTemplate> companyTemplates) {
        this.companyTemplates = companyTemplates;
    }

    public Collection<AddressFieldRule> getAddressFieldRules() {
        return addressFieldRules;
    }

    public void setAddressFieldRules(Collection<AddressFieldRule> addressFieldRules) {
        this.addressFieldRules = addressFieldRules;
    }

    public Collection<CompanyIntegration> getCompanyIntegrations() {
        return companyIntegrations;
    }

    public void setCompanyIntegrations(Collection<CompanyIntegration> companyIntegrations) {
        this.companyIntegrations = companyIntegrations;
    }

    public Country getCountry() {
        return country;
    }

    /**
     * Replaces the reference only; nothing here keeps the country in step with the locales.
     */
    public void setCountry(Country country) {
        this.country = country;
    }

    public CompanyLocale getCompanyLocale() {
        return companyLocale;
    }

    public void setCompanyLocale(CompanyLocale companyLocale) {
        this.companyLocale = companyLocale;
    }

    /**
     * Two companies are equal only when both carry the same non-null id; every other field is
     * ignored, so an unsaved company equals nothing, itself included.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Company)) {
            return false;
        }
        return getId() != null && getId().equals(((Company)obj).getId());
    }

    /**
     * With no id yet, the hash comes from the superclass; once an id exists it is the class hash
     * plus the id hash, so the value changes at the moment an id is assigned.
     */
    @Override
    public int hashCode() {
        if (getId() == null) {
            return super.hashCode();
        }
        return getClass().hashCode() + getId().hashCode();
    }
}
