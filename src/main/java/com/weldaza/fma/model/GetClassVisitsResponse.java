/*
 * Adds to the inherited visit list a lookup of one client's visit. This class only reads the list,
 * which is stored through the GetVisitsResponse setter.
 */
package com.weldaza.fma.model;

public class GetClassVisitsResponse extends GetVisitsResponse {

    /**
     * The visit of the given client in this class, or null.
     */
    public Visit getVisit(String clientId) {
        // Scans the list in order and returns the first match, so a client listed twice gets the
        // earlier visit. Visits with no client are skipped rather than dereferenced.
        if (getVisits() != null && clientId != null) {
            for (Visit visit : getVisits()) {
                if (visit.getClient() != null && clientId.equals(visit.getClient().getId())) {
                    return visit;
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "GetClassVisitsResponse [visits=" + getVisits()
                + ", getStatus()=" + getStatus() + ", getMessage()=" + getMessage() + ", getXmlDetail()=" + getXmlDetail()
                + ", getResultCount()=" + getResultCount() + ", getCurrentPageIndex()=" + getCurrentPageIndex()
                + ", getTotalPageCount()=" + getTotalPageCount() + "]";
    }
}
