package com.selnenix.core.model;

/**
 * A named value about a branch, e.g. reviewCount, kept as text.
 */
public class LocationMetaData extends Persistable {
    private String paramName;
    /**
     * Always text; numeric values such as a count need parsing, and Integer.parseInt throws on
     * null or non-numeric input.
     */
    private String paramValue;

    public String getParamName() {
        return paramName;
    }

    public void setParamName(String paramName) {
        this.paramName = paramName;
    }

    public String getParamValue() {
        return paramValue;
    }

    public void setParamValue(String paramValue) {
        this.paramValue = paramValue;
    }
}
