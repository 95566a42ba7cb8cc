/*
 * A serializable location with a numeric id, a name and two address lines. Every field is a plain
 * reference with a matching getter and setter and no defaults, so absent values stay null. The
 * fixed serialVersionUID lets serialized copies be read back while the fields remain compatible.
 */
package com.weldaza.fma.model;

import java.io.Serializable;

public class Location implements Serializable {

    private static final long serialVersionUID = 908548457302913196L;
    private Integer id;
    private String name;
    private String address;
    private String address2;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    @Override
    public String toString() {
        return "Location [id=" + id + ", name=" + name + ", address=" + address + ", address2=" + address2 + "]";
    }
}
