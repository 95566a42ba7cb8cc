/*
 * Serializable record of one client visit: its id, the class or appointment it belongs to, a name,
 * start and end times and the client. Fields are stored as given and start null.
 */
package com.weldaza.fma.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A booked or past class or appointment of a client.
 */
public class Visit implements Serializable {

    private static final long serialVersionUID = 2938446891801557377L;
    private Long id;
    /**
     * Two separate boxed ids; nothing here makes sure exactly one of them is set, so readers
     * should test each one for null.
     */
    private Integer classID;
    private Integer appointmentID;
    private String name;
    private Date startDateTime;
    private Date endDateTime;
    /**
     * Held by reference and printed in full by toString, so logging a visit also logs the client's
     * toString.
     */
    private Client client;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getClassID() {
        return classID;
    }

    public void setClassID(Integer classID) {
        this.classID = classID;
    }

    public Integer getAppointmentID() {
        return appointmentID;
    }

    public void setAppointmentID(Integer appointmentID) {
        this.appointmentID = appointmentID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public Client getClient() {
        return client;
    }

    public void setClient(Client client) {
        this.client = client;
    }

    @Override
    public String toString() {
        return "Visit [id=" + id + ", classID=" + classID + ", appointmentID=" + appointmentID + ", name=" + name
                + ", startDateTime=" + startDateTime + ", endDateTime=" + endDateTime + ", client=" + client + "]";
    }
}
