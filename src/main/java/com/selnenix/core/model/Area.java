/*
 * Holds an area value alongside three numbered name variants, each a plain string exposed by a
 * getter and setter with no checks or defaults.
 */
package com.selnenix.core.model;

public class Area extends Persistable {
    /**
     * Unset fields stay null, since no constructor here fills them.
     */
    private String area;
    private String name1;
    private String name2;
    private String name3;

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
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
}
