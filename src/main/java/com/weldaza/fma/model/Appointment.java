/*
 * Describes one booked appointment: the session type, staff member and location it belongs to,
 * when it starts and ends, and free-text notes. Every field is a plain property that stores and
 * returns exactly what it was given, so nulls pass through, and nothing relates the end time to
 * the start time.
 */
package com.weldaza.fma.model;

import java.io.Serializable;
import java.util.Date;

public class Appointment implements Serializable {

    private static final long serialVersionUID = -3878056013950255730L;
    /**
     * A Long, while ClassDescription and ClassSchedule use Integer ids and Client uses a String,
     * so ids don't move between these types without conversion.
     */
    private Long id;
    private SessionType sessionType;
    private Staff staff;
    private Location location;
    /**
     * Start and end each carry date and time of day in one Date, unlike ClassSchedule, which keeps
     * them in separate fields.
     */
    private Date startDateTime;
    private Date endDateTime;
    private String notes;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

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

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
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

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    @Override
    public String toString() {
        // Nested objects print through their own toString, so the output grows with the session
        // type, staff and location held.
        return "Appointment [id=" + id + ", sessionType=" + sessionType + ", staff=" + staff + ", location=" + location
                + ", startDateTime=" + startDateTime + ", endDateTime=" + endDateTime + ", notes=" + notes + "]";
    }
}
