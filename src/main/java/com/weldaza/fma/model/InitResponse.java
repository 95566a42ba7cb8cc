/*
 * Pairs an InitStatus with a gym list and a contact. All three are set independently with no
 * checks tying them together, so callers branch on the status before reading the others.
 */
package com.weldaza.fma.model;

import java.util.List;

/**
 * Answer of the owner's start-up request: which studios the app may show.
 */
public class InitResponse {

    /**
     * The class does not check that gyms and contact agree with the chosen case; e.g.
     * HAS_EXACTLY_A_GYM with a two-item gym list is accepted as set.
     */
    public enum InitStatus {
        API_USER_DISABLED,
        HAS_MANY_GYMS,
        HAS_EXACTLY_A_GYM,
        NO_GYMS_AVAILABLE
    }

    private InitStatus status;
    private List<Gym> gyms;
    /** The contact of the only gym, when there is exactly one. */
    private Contact contact;

    public InitStatus getStatus() {
        return status;
    }

    public void setStatus(InitStatus status) {
        this.status = status;
    }

    public List<Gym> getGyms() {
        return gyms;
    }

    public void setGyms(List<Gym> gyms) {
        this.gyms = gyms;
    }

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    @Override
    public String toString() {
        return "InitResponse [status=" + status + ", gyms=" + gyms + ", contact=" + contact + "]";
    }
}
