/*
 * Serializable description of an appointment kind: its id, name, description, the name of its
 * program and a default length. All fields are stored as set and start null.
 */
package com.weldaza.fma.model;

import java.io.Serializable;

/**
 * An appointment kind. The default time length is in minutes and may be null.
 */
public class SessionType implements Serializable {

    private static final long serialVersionUID = 1466230796971766893L;
    private Integer id;
    private String name;
    private String description;
    /**
     * Held as a plain name, not as a link to a Program object.
     */
    private String programName;
    /**
     * Boxed so that a missing length stays null; callers must check before unboxing, since
     * assigning null to an int throws NullPointerException.
     */
    private Integer defaultTimeLength;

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getProgramName() {
        return programName;
    }

    public void setProgramName(String programName) {
        this.programName = programName;
    }

    public Integer getDefaultTimeLength() {
        return defaultTimeLength;
    }

    public void setDefaultTimeLength(Integer defaultTimeLength) {
        this.defaultTimeLength = defaultTimeLength;
    }

    @Override
    public String toString() {
        return "SessionType [id=" + id + ", name=" + name + ", description=" + description + ", programName=" + programName
                + ", defaultTimeLength=" + defaultTimeLength + "]";
    }
}
