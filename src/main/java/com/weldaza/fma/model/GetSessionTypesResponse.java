/*
 * Carries the SessionType list of a session-types answer alongside the inherited status, message
 * and paging fields. The list is stored and returned unchanged, so a missing payload stays null.
 * toString prints it together with the inherited values.
 */
package com.weldaza.fma.model;

import java.util.List;

public class GetSessionTypesResponse extends BaseMindBodyResponse {

    private List<SessionType> sessionTypes;

    public List<SessionType> getSessionTypes() {
        return sessionTypes;
    }

    public void setSessionTypes(List<SessionType> sessionTypes) {
        this.sessionTypes = sessionTypes;
    }

    @Override
    public String toString() {
        return "GetSessionTypesResponse [sessionTypes=" + sessionTypes
                + ", getStatus()=" + getStatus() + ", getMessage()=" + getMessage() + ", getXmlDetail()=" + getXmlDetail()
                + ", getResultCount()=" + getResultCount() + ", getCurrentPageIndex()=" + getCurrentPageIndex()
                + ", getTotalPageCount()=" + getTotalPageCount() + "]";
    }
}
