/*
 * Holds the status, message, raw XML detail and paging counters that every studio-management
 * response shares. Subclasses add their payload fields and use three hooks: isSuccess tests the
 * status, getHumanizedMessageResource maps a server message to a string resource, and compareDates
 * backs their date comparators. Unlike the model beans, it is not Serializable.
 */
package com.weldaza.fma.model;

import com.weldaza.fma.R;

import java.util.Date;

/**
 * Common part of every studio-management (SOAP) response. Also used as is for requests whose
 * answer carries nothing but the status.
 */
public class BaseMindBodyResponse {
    /**
     * Compared exactly and case-sensitively against the status string the server sends.
     */
    public static final String STATUS_SUCCESS = "Success";

    private String status;
    private String message;
    private String xmlDetail;
    /**
     * The paging counters stay null when the response carries none, so callers must check before
     * unboxing.
     */
    private Integer resultCount;
    private Integer currentPageIndex;
    private Integer totalPageCount;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getXmlDetail() {
        return xmlDetail;
    }

    public void setXmlDetail(String xmlDetail) {
        this.xmlDetail = xmlDetail;
    }

    public Integer getResultCount() {
        return resultCount;
    }

    public void setResultCount(Integer resultCount) {
        this.resultCount = resultCount;
    }

    public Integer getCurrentPageIndex() {
        return currentPageIndex;
    }

    public void setCurrentPageIndex(Integer currentPageIndex) {
        this.currentPageIndex = currentPageIndex;
    }

    public Integer getTotalPageCount() {
        return totalPageCount;
    }

    public void setTotalPageCount(Integer totalPageCount) {
        this.totalPageCount = totalPageCount;
    }

    /**
     * Calling equals on the constant means a null status yields false instead of throwing.
     */
    public boolean isSuccess() {
        return STATUS_SUCCESS.equals(status);
    }

    /**
     * The string resource that explains the server message to the user. Subclasses map the
     * messages they know; empty_message means there is nothing to show.
     */
    public int getHumanizedMessageResource() {
        return R.string.empty_message;
    }

    /**
     * Ascending order for the date comparators of the responses; null dates sort first.
     */
    protected static int compareDates(Date lhs, Date rhs) {
        // Trace: (null, date) gives -1, (date, null) gives 1, (null, null) gives 0; Date.compareTo
        // decides only when both are present.
        if (lhs == null || rhs == null) {
            return lhs == null ? (rhs == null ? 0 : -1) : 1;
        }
        return lhs.compareTo(rhs);
    }

    @Override
    public String toString() {
        return "BaseMindBodyResponse [status=" + status + ", message=" + message + ", xmlDetail=" + xmlDetail
                + ", resultCount=" + resultCount + ", currentPageIndex=" + currentPageIndex
                + ", totalPageCount=" + totalPageCount + "]";
    }
}
