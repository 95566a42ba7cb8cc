/*
 * Serializable waitlist spot: the entry id, the class it is for and its position.
 */
package com.weldaza.fma.model;

import java.io.Serializable;

public class WaitlistEntry implements Serializable {

    private static final long serialVersionUID = -1420094069278299387L;
    /**
     * Named ID, with accessors getID and setID, unlike the getId used by the other models.
     */
    private Long ID;
    private Integer classID;
    /**
     * Boxed, so it stays null when no position was set.
     */
    private Integer position;

    public Long getID() {
        return ID;
    }

    public void setID(Long ID) {
        this.ID = ID;
    }

    public Integer getClassID() {
        return classID;
    }

    public void setClassID(Integer classID) {
        this.classID = classID;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    @Override
    public String toString() {
        return "WaitlistEntry [ID=" + ID + ", classID=" + classID + ", position=" + position + "]";
    }
}
