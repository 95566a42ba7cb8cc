/*
 * Describes one app tab: its id, name, sort position, a program-ID string, free-form data and
 * three flags. getTabType reads those flags to classify the tab as reservation, appointment or
 * enrollment. Instances are mutable, serializable beans, and the copy constructor clones another
 * tab field by field.
 */
package com.weldaza.fma.model;

import java.io.Serializable;

public class MBOTab implements Serializable{

    private static final long serialVersionUID = -4172590285994167917L;
    private Integer tabID;
    private String name;
    /**
     * A primitive int, so an unset sort order is 0 rather than null.
     */
    private int sortOrder;
    private Boolean isReservation;
    private Boolean isEnrollment;
    private Boolean isAppointment;
    private String programIDs;
    private String data;

    public MBOTab() {}

    /**
     * Copies every field through the other tab's getters. Each field is a String, Integer, int or
     * Boolean, all immutable, so the copy shares no mutable state with the source. A null argument
     * throws NullPointerException.
     */
    public MBOTab(MBOTab otherTab) {
        this.tabID = otherTab.getTabID();
        this.name = otherTab.getName();
        this.sortOrder = otherTab.getSortOrder();
        this.isReservation = otherTab.getIsReservation();
        this.isEnrollment = otherTab.getIsEnrollment();
        this.isAppointment = otherTab.getIsAppointment();
        this.programIDs = otherTab.getProgramIDs();
        this.data = otherTab.getData();
    }

    public Integer getTabID() {
        return tabID;
    }

    public void setTabID(Integer tabID) {
        this.tabID = tabID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public Boolean getIsReservation() {
        return isReservation;
    }

    public void setIsReservation(Boolean isReservation) {
        this.isReservation = isReservation;
    }

    public Boolean getIsEnrollment() {
        return isEnrollment;
    }

    public void setIsEnrollment(Boolean isEnrollment) {
        this.isEnrollment = isEnrollment;
    }

    public Boolean getIsAppointment() {
        return isAppointment;
    }

    public void setIsAppointment(Boolean isAppointment) {
        this.isAppointment = isAppointment;
    }

    public String getProgramIDs() {
        return programIDs;
    }

    public void setProgramIDs(String programIDs) {
        this.programIDs = programIDs;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * Tests in a fixed order, reservation, then appointment, then enrollment, and a null flag
     * counts as false. For example, isAppointment true with isEnrollment true gives appointment.
     * If no flag is true, the result is null.
     */
    public MBOTabType getTabType() {
        return isReservation != null && isReservation ? MBOTabType.reservation
                : isAppointment != null && isAppointment ? MBOTabType.appointment
                : isEnrollment != null && isEnrollment ? MBOTabType.enrollment
                : null;
    }

    /**
     * Lowercase constants, so name() and valueOf use these exact lowercase spellings.
     */
    public enum MBOTabType {
        reservation,
        enrollment,
        appointment
    }

    @Override
    public String toString() {
        return "MBOTab [tabID=" + tabID + ", name=" + name + ", sortOrder=" + sortOrder + ", isReservation="
                + isReservation + ", isEnrollment=" + isEnrollment + ", isAppointment=" + isAppointment
                + ", programIDs=" + programIDs + ", data=" + data + "]";
    }

}
