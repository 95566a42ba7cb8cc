/*
 * Carries the list of field names required for a new client, next to the inherited status, message
 * and paging fields. The list is kept exactly as set, with no copying or defaulting, so callers
 * must handle null before checking membership. toString prints it with the inherited values.
 */
package com.weldaza.fma.model;

import java.util.List;

/**
 * The client fields the site requires on sign-up (MBO field names).
 */
public class GetRequiredClientFieldsResponse extends BaseMindBodyResponse {
    private List<String> requiredClientFields;

    public List<String> getRequiredClientFields() {
        return requiredClientFields;
    }

    public void setRequiredClientFields(List<String> requiredClientFields) {
        this.requiredClientFields = requiredClientFields;
    }

    @Override
    public String toString() {
        return "GetRequiredClientFieldsResponse [requiredClientFields=" + requiredClientFields + ", getStatus()=" + getStatus() + ", getMessage()=" + getMessage()
                + ", getXmlDetail()=" + getXmlDetail() + ", getResultCount()=" + getResultCount()
                + ", getCurrentPageIndex()=" + getCurrentPageIndex() + ", getTotalPageCount()=" + getTotalPageCount() + "]";
    }
}
