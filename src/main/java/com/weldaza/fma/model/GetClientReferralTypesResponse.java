package com.weldaza.fma.model;

import java.util.List;

/**
 * GetClientReferralTypes: the studio's answers to how a new client heard of it.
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
        return "GetClientReferralTypesResponse [referralTypes=" + referralTypes
                + ", getStatus()=" + getStatus() + ", getMessage()=" + getMessage() + ", getXmlDetail()=" + getXmlDetail()
                + ", getResultCount()=" + getResultCount() + ", getCurrentPageIndex()=" + getCurrentPageIndex()
                + ", getTotalPageCount()=" + getTotalPageCount() + "]";
    }
}
