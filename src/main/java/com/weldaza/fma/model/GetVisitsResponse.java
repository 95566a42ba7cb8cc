/*
 * Holds a list of visits plus the shared status and paging fields, and provides a comparator on
 * visit start time. GetClassVisitsResponse extends this class and reads the list through getVisits
 * to find one client's visit.
 */
package com.weldaza.fma.model;

import java.util.Comparator;
import java.util.List;

public class GetVisitsResponse extends BaseMindBodyResponse {

    private List<Visit> visits;

    public List<Visit> getVisits() {
        return visits;
    }

    public void setVisits(List<Visit> visits) {
        this.visits = visits;
    }

    /**
     * Each call returns a new comparator, ascending by date; null dates sort first.
     */
    public static Comparator<Visit> getVisitComparatorByDate() {
        return new Comparator<Visit>() {
            @Override
            public int compare(Visit lhs, Visit rhs) {
                // Relies on the inherited static compareDates, so any change there reorders
                // visits, classes, enrollments and purchases alike.
                return compareDates(lhs.getStartDateTime(), rhs.getStartDateTime());
            }
        };
    }

    @Override
    public String toString() {
        return "GetVisitsResponse [visits=" + visits
                + ", getStatus()=" + getStatus() + ", getMessage()=" + getMessage() + ", getXmlDetail()=" + getXmlDetail()
                + ", getResultCount()=" + getResultCount() + ", getCurrentPageIndex()=" + getCurrentPageIndex()
                + ", getTotalPageCount()=" + getTotalPageCount() + "]";
    }
}
