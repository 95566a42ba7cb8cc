/*
 * Holds the studio locale string, the country code and two boolean flags for a location. The two
 * flags read as false when absent, while the strings are returned as stored, possibly null.
 */
package com.weldaza.fma.model;

import java.io.Serializable;

/**
 * Settings of the studio's location as the studio-management server stores them.
 */
public class LocationMBOSettings implements Serializable {

    private static final long serialVersionUID = -2473555491723121357L;
    private String studioLocale;
    /**
     * Boxed so that a missing value can be told apart from false, but only until the matching
     * getter first runs.
     */
    private Boolean useRegionCurrency;
    private Boolean subsInRed;
    private String locationCountryCode;

    public String getStudioLocale() {
        return studioLocale;
    }

    public void setStudioLocale(String studioLocale) {
        this.studioLocale = studioLocale;
    }

    public void setUseRegionCurrency(Boolean useRegionCurrency) {
        this.useRegionCurrency = useRegionCurrency;
    }

    public void setSubsInRed(Boolean subsInRed) {
        this.subsInRed = subsInRed;
    }

    public String getLocationCountryCode() {
        return locationCountryCode;
    }

    public void setLocationCountryCode(String locationCountryCode) {
        this.locationCountryCode = locationCountryCode;
    }

    public Boolean getUseRegionCurrency() {
        // The first call writes false into a null field, as getSubsInRed does for its flag, so the
        // difference between unset and false is gone afterwards. toString then prints false where
        // it printed null.
        if (useRegionCurrency == null) {
            useRegionCurrency = false;
        }
        return useRegionCurrency;
    }

    public Boolean getSubsInRed() {
        if (subsInRed == null) {
            subsInRed = false;
        }
        return subsInRed;
    }

    @Override
    public String toString() {
        return "LocationMBOSettings [studioLocale=" + studioLocale + ", useRegionCurrency=" + useRegionCurrency + ", subsInRed=" + subsInRed + ", locationCountryCode=" + locationCountryCode + "]";
    }
}
