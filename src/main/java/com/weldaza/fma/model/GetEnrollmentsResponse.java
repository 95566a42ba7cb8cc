/*
 * Holds enrollment schedules and offers a start-date comparator for sorting them. The setter
 * copies the incoming list into a fresh ArrayList, so later changes to the caller's list do not
 * reach this response. The getter hands back that internal list itself.
 */
package com.weldaza.fma.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class GetEnrollmentsResponse extends BaseMindBodyResponse {

    private ArrayList<ClassSchedule> enrollments;

    public List<ClassSchedule> getEnrollments() {
        return enrollments;
    }

    /**
     * Kept as an ArrayList: callers cast the list they get back.
     */
    public void setEnrollments(List<ClassSchedule> enrollments) {
        // A null input stays null rather than becoming an empty list. A non-null input has its
        // element references copied into the new list, so the elements themselves are shared.
        this.enrollments = enrollments == null ? null : new ArrayList<ClassSchedule>(enrollments);
    }

    /**
     * Each call returns a new comparator, ascending by date; null dates sort first.
     */
    public static Comparator<ClassSchedule> getClassScheduleByDate() {
        return new Comparator<ClassSchedule>() {
            @Override
            public int compare(ClassSchedule lhs, ClassSchedule rhs) {
                // Compares getStartDate through the same inherited compareDates used by the other
                // response comparators.
                return compareDates(lhs.getStartDate(), rhs.getStartDate());
            }
        };
    }

    @Override
    public String toString() {
        return "GetEnrollmentsResponse [enrollments=" + enrollments
                + ", getStatus()=" + getStatus() + ", getMessage()=" + getMessage() + ", getXmlDetail()=" + getXmlDetail()
                + ", getResultCount()=" + getResultCount() + ", getCurrentPageIndex()=" + getCurrentPageIndex()
                + ", getTotalPageCount()=" + getTotalPageCount() + "]";
    }
}
