/*
 * Holds an option id with active and archive flags as boxed values, each null until set.
 */
package com.selnenix.core.dto;

public class FindOptionByIdDTO {

    private Integer id;
    /**
     * Unboxing an unset flag throws NullPointerException.
     */
    private Boolean active;
    private Boolean archive;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public Boolean getArchive() {
        return archive;
    }

    public void setArchive(Boolean archive) {
        this.archive = archive;
    }

}
