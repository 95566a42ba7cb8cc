/*
 * Describes a kind of class: numeric id, name, descriptive text, and the program and session type
 * it belongs to. Its accessors store and return values unchanged, so a null stays null, and the
 * nested program and session type are held by reference.
 */
package com.weldaza.fma.model;

import java.io.Serializable;

public class ClassDescription implements Serializable {

    private static final long serialVersionUID = 4462546510097804222L;
    /**
     * An Integer, so an unset id is null rather than 0.
     */
    private Integer id;
    private String name;
    private String description;
    private Program program;
    private SessionType sessionType;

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

    public Program getProgram() {
        return program;
    }

    public void setProgram(Program program) {
        this.program = program;
    }

    public SessionType getSessionType() {
        return sessionType;
    }

    public void setSessionType(SessionType sessionType) {
        this.sessionType = sessionType;
    }

    @Override
    public String toString() {
        // The program and session type print through their own toString.
        return "ClassDescription [id=" + id + ", name=" + name + ", description=" + description + ", program=" + program
                + ", sessionType=" + sessionType + "]";
    }
}
