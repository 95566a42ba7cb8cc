/*
 * Serializable pair of a numeric id and a name, both null until set, with a toString for logging.
 */
package com.weldaza.fma.model;

import java.io.Serializable;

public class Resource implements Serializable {

    private static final long serialVersionUID = 717754946249575705L;
    private Integer id;
    private String name;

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

    /**
     * Unset fields print as null rather than failing.
     */
    @Override
    public String toString() {
        return "Resource [id=" + id + ", name=" + name + "]";
    }
}
