/*
 * Wraps the referral-type names returned for a site alongside the shared response status and
 * paging fields. The list is stored as given, so a missing payload stays null and callers must
 * check it before iterating. toString appends the inherited fields.
 */
package com.weldaza.fma.model;

import java.util.List;

/**
 * The site's referral types ("how did you hear of us").
 */
public class GetClientReferralTypesResponse extends BaseMindBodyResponse {
    private List<String> referralTypes;

    public List<String> getReferralTypes() {
        return referralTypes;
    }

    public void setReferralTypes(List<String> referralTypes) {
        this.referralTypes = referralTypes;
    }

    @Override
    public String toString() {
        return "GetClientReferralTypesResponse [referralTypes=" + referralTypes + ", getStatus()=" + getStatus() + ", getMessage()=" + getMessage()
                + ", getXmlDetail()=" + getXmlDetail() + ", getResultCount()=" + getResultCount()
                + ", getCurrentPageIndex()=" + getCurrentPageIndex() + ", getTotalPageCount()=" + getTotalPageCount() + "]";
    }
}
