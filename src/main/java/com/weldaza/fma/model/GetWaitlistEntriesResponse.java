/*
 * Wraps the WaitlistEntry list of a waitlist answer with the inherited status, message and paging
 * fields. The list is kept exactly as set, so a missing payload returns null from the getter.
 * toString prints the entries along with the inherited values.
 */
package com.weldaza.fma.model;

import java.util.List;

public class GetWaitlistEntriesResponse extends BaseMindBodyResponse {

    private List<WaitlistEntry> waitlistEntries;

    public List<WaitlistEntry> getWaitlistEntries() {
        return waitlistEntries;
    }

    public void setWaitlistEntries(List<WaitlistEntry> waitlistEntries) {
        this.waitlistEntries = waitlistEntries;
    }

    @Override
    public String toString() {
        return "GetWaitlistEntriesResponse [waitlistEntries=" + waitlistEntries
                + ", getStatus()=" + getStatus() + ", getMessage()=" + getMessage() + ", getXmlDetail()=" + getXmlDetail()
                + ", getResultCount()=" + getResultCount() + ", getCurrentPageIndex()=" + getCurrentPageIndex()
                + ", getTotalPageCount()=" + getTotalPageCount() + "]";
    }
}
