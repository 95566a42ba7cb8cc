/*
 * Wraps one LocationMBOSettings object with the inherited status, message and paging fields. The
 * settings field is stored and returned as is; the null-to-false defaults live in the
 * LocationMBOSettings getters, not here.
 */
package com.weldaza.fma.model;

public class GetLocationMBOSettingsResponse extends BaseMindBodyResponse {

    private LocationMBOSettings locationSettings;

    public LocationMBOSettings getLocationSettings() {
        return locationSettings;
    }

    public void setLocationSettings(LocationMBOSettings locationSettings) {
        this.locationSettings = locationSettings;
    }

    @Override
    public String toString() {
        return "GetLocationMBOSettingsResponse [locationSettings=" + locationSettings
                + ", getStatus()=" + getStatus() + ", getMessage()=" + getMessage() + ", getXmlDetail()=" + getXmlDetail()
                + ", getResultCount()=" + getResultCount() + ", getCurrentPageIndex()=" + getCurrentPageIndex()
                + ", getTotalPageCount()=" + getTotalPageCount() + "]";
    }
}
