/*
 * Serializable description of one availability slot: the session type and staff member it belongs
 * to, plus three Date bounds. The class only stores these values; nothing checks that start comes
 * before end or that the bookable end lies between them.
 */
package com.weldaza.fma.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A free slot of a staff member for appointments of one session type.
 */
public class ScheduleItem implements Serializable {

    private static final long serialVersionUID = -1806158997242785784L;
    /**
     * Held by reference, so one SessionType or Staff object may be shared by many slots.
     */
    private SessionType sessionType;
    private Staff staff;
    private Date startDateTime;
    private Date endDateTime;
    /**
     * Set and read on its own, with no link to endDateTime.
     */
    private Date bookableEndDateTime;

    public SessionType getSessionType() {
        return sessionType;
    }

    public void setSessionType(SessionType sessionType) {
        this.sessionType = sessionType;
    }

    public Staff getStaff() {
        return staff;
    }

    public void setStaff(Staff staff) {
        this.staff = staff;
    }

    public Date getStartDateTime() {
        return startDateTime;
    }

    public void setStartDateTime(Date startDateTime) {
        this.startDateTime = startDateTime;
    }

    public Date getEndDateTime() {
        return endDateTime;
    }

    public void setEndDateTime(Date endDateTime) {
        this.endDateTime = endDateTime;
    }

    public Date getBookableEndDateTime() {
        return bookableEndDateTime;
    }

    public void setBookableEndDateTime(Date bookableEndDateTime) {
        this.bookableEndDateTime = bookableEndDateTime;
    }

    @Override
    public String toString() {
        // Nests the full toString output of the session type and the staff member.
        return "ScheduleItem [sessionType=" + sessionType + ", staff=" + staff + ", startDateTime=" + startDateTime + ", endDateTime=" + endDateTime
                + ", bookableEndDateTime=" + bookableEndDateTime + "]";
    }
}
