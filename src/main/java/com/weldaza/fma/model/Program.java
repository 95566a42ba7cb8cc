/*
 * Plain serializable holder of a program's numeric id, name and schedule type; every field starts
 * null and nothing here checks or converts the values.
 */
package com.weldaza.fma.model;

import java.io.Serializable;

public class Program implements Serializable {

    /**
     * A fixed serial id, so serialized copies still load after changes that Java serialization
     * treats as compatible.
     */
    private static final long serialVersionUID = 1607422371615469383L;
    private Integer id;
    private String name;
    private String scheduleType;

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

    public String getScheduleType() {
        return scheduleType;
    }

    public void setScheduleType(String scheduleType) {
        this.scheduleType = scheduleType;
    }

    @Override
    public String toString() {
        return "Program [id=" + id + ", name=" + name + ", scheduleType=" + scheduleType + "]";
    }
}
