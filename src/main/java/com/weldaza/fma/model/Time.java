/*
 * Serializable wrapper around a single Date.
 */
package com.weldaza.fma.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A bookable start time. Only the time of day counts.
 */
public class Time implements Serializable {

    private static final long serialVersionUID = 108828010940922865L;
    /**
     * The stored Date still carries a calendar day; anyone reading it must ignore that part
     * themselves.
     */
    private Date dateTime;

    public Date getDateTime() {
        return dateTime;
    }

    public void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }

    @Override
    public String toString() {
        return "Time [dateTime=" + dateTime + "]";
    }
}
