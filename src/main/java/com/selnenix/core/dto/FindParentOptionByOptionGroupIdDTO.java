/*
 * Holds an option group id together with active and archive flags prefixed for parent options; all
 * three are boxed objects with no validation, null until their setters run.
 */
package com.selnenix.core.dto;

public class FindParentOptionByOptionGroupIdDTO {

    private Integer optioGroupId;
    /**
     * Null differs from false and throws NullPointerException if auto-unboxed.
     */
    private Boolean parentOptionActive;
    private Boolean parentOptionArchive;

    public Integer getOptioGroupId() {
        return optioGroupId;
    }

    public void setOptioGroupId(Integer optioGroupId) {
        this.optioGroupId = optioGroupId;
    }

    public Boolean getParentOptionActive() {
        return parentOptionActive;
    }

    public void setParentOptionActive(Boolean parentOptionActive) {
        this.parentOptionActive = parentOptionActive;
    }

    public Boolean getParentOptionArchive() {
        return parentOptionArchive;
    }

    public void setParentOptionArchive(Boolean parentOptionArchive) {
        this.parentOptionArchive = parentOptionArchive;
    }

}
