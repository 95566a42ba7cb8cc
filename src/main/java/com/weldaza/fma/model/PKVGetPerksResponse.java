/*
 * Adds a perk list, possibly null, to the loyalty success flag and errors. toString places the
 * base class output after the perks.
 */
package com.weldaza.fma.model;

import java.util.List;

public class PKVGetPerksResponse extends PKVBaseResponse {
    private List<Perk> perks;

    public List<Perk> getPerks() {
        return perks;
    }

    public void setPerks(List<Perk> perks) {
        this.perks = perks;
    }

    @Override
    public String toString() {
        return "PKVGetPerksResponse [perks=" + perks + ", " + super.toString() + "]";
    }
}
