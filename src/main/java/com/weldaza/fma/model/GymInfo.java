/*
 * Groups a gym id with that gym's Contact and GymSettings in one Serializable object. All three
 * fields are plain references set through setters, with no defaults, so any of them may be null.
 * Java serialization of a GymInfo succeeds only if its non-null Contact and GymSettings are
 * themselves serializable.
 */
package com.weldaza.fma.model;

import java.io.Serializable;

/**
 * A studio's contact block and settings, cached for the selected gym.
 */
public class GymInfo implements Serializable {

    private static final long serialVersionUID = -2569307365317766242L;
    private String gymId;
    private Contact contact;
    private GymSettings settings;

    public String getGymId() {
        return gymId;
    }

    public void setGymId(String gymId) {
        this.gymId = gymId;
    }

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public GymSettings getSettings() {
        return settings;
    }

    public void setSettings(GymSettings settings) {
        this.settings = settings;
    }

    @Override
    public String toString() {
        return "GymInfo [gymId=" + gymId + ", contact=" + contact + ", settings=" + settings + "]";
    }
}
