/*
 * Describes one selectable location by its ids, studio name, country, state and a web-payments
 * flag. It is Serializable so it can be passed or stored whole. The explicit serialVersionUID
 * keeps stored forms readable as long as the fields stay compatible.
 */
package com.weldaza.fma.model;

import java.io.Serializable;

/**
 * One studio location the owner offers in the location picker.
 */
public class Gym implements Serializable {

    private static final long serialVersionUID = 4718262104471093521L;
    private String id;
    private String studio;
    private String country;
    private String state;
    /**
     * Boxed, so an absent location number stays null instead of becoming 0.
     */
    private Integer locationID;
    /** Locations of the same studio share this id. */
    private String studioID;
    /**
     * Null until a value is set or getWebPayments first runs.
     */
    private Boolean webPayments;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStudio() {
        return studio;
    }

    public void setStudio(String studio) {
        this.studio = studio;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public Integer getLocationID() {
        return locationID;
    }

    public void setLocationID(Integer locationID) {
        this.locationID = locationID;
    }

    public String getStudioID() {
        return studioID;
    }

    public void setStudioID(String studioID) {
        this.studioID = studioID;
    }

    public Boolean getWebPayments() {
        // The first read turns null into false and stores it, so the unset state is lost from then
        // on. For example, a gym parsed without the flag prints webPayments=null in toString until
        // getWebPayments is called, and webPayments=false afterwards.
        if (webPayments == null) {
            webPayments = false;
        }
        return webPayments;
    }

    public void setWebPayments(Boolean webPayments) {
        this.webPayments = webPayments;
    }

    @Override
    public String toString() {
        return "Gym [id=" + id + ", studio=" + studio + ", country=" + country + ", state=" + state
                + ", locationID=" + locationID + ", studioID=" + studioID
                + ", webPayments=" + webPayments + "]";
    }
}
