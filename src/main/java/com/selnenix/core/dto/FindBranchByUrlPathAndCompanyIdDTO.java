/*
 * Holds a company id and a URL path as two mutable fields.
 */
package com.selnenix.core.dto;

public class FindBranchByUrlPathAndCompanyIdDTO {

    /**
     * Boxed Integer, so it stays null when no id is set, unlike an int.
     */
    private Integer companyId;
    private String urlPath;

    public Integer getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Integer companyId) {
        this.companyId = companyId;
    }

    public String getUrlPath() {
        return urlPath;
    }

    public void setUrlPath(String urlPath) {
        this.urlPath = urlPath;
    }

}
