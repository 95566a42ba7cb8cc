/*
 * Holds the release text and a boxed enabled flag. Only a boolean view of the flag is exposed for
 * reading.
 */
package com.weldaza.fma.model;

/**
 * The studio's liability release shown when creating an account.
 */
public class LiabilityInfo {

    private Boolean enabled;
    private String liabilityCopy;

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getLiabilityCopy() {
        return liabilityCopy;
    }

    public void setLiabilityCopy(String liabilityCopy) {
        this.liabilityCopy = liabilityCopy;
    }

    public boolean isEnabled() {
        // Boolean.TRUE.equals maps both null and false to false, so a missing flag reads as not
        // enabled.
        return Boolean.TRUE.equals(enabled);
    }

    @Override
    public String toString() {
        return "LiabilityInfo [enabled=" + enabled + ", liabilityCopy=" + liabilityCopy + "]";
    }
}
