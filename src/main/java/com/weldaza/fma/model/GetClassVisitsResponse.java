package com.weldaza.fma.model;

import java.util.List;

public class GetClassVisitsResponse extends BaseMindBodyResponse {

    private List<Visit> visits;

    public List<Visit> getVisits() {
        return visits;
    }

    public void setVisits(List<Visit> visits) {
        this.visits = visits;
    }

    /**
     * The visit of the given client in this class, or null.
     */
    public Visit getVisit(String clientId) {
        if (visits != null && clientId != null) {
            for (Visit visit : visits) {
                if (visit.getClient() != null && clientId.equals(visit.getClient().getId())) {
                    return visit;
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "GetClassVisitsResponse [visits=" + visits
                + ", getStatus()=" + getStatus() + ", getMessage()=" + getMessage() + ", getXmlDetail()=" + getXmlDetail()
                + ", getResultCount()=" + getResultCount() + ", getCurrentPageIndex()=" + getCurrentPageIndex()
                + ", getTotalPageCount()=" + getTotalPageCount() + "]";
    }
}
