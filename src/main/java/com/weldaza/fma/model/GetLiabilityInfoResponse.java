/*
 * Carries the LiabilityInfo payload plus the inherited status, message and paging fields. The
 * payload is null if the setter was never called, so callers test it before asking
 * LiabilityInfo.isEnabled. toString appends the inherited fields.
 */
package com.weldaza.fma.model;

/**
 * The site's liability release text and whether new clients must accept it.
 */
public class GetLiabilityInfoResponse extends BaseMindBodyResponse {
    private LiabilityInfo liabilityInfo;

    public LiabilityInfo getLiabilityInfo() {
        return liabilityInfo;
    }

    public void setLiabilityInfo(LiabilityInfo liabilityInfo) {
        this.liabilityInfo = liabilityInfo;
    }

    @Override
    public String toString() {
        return "GetLiabilityInfoResponse [liabilityInfo=" + liabilityInfo + ", getStatus()=" + getStatus() + ", getMessage()=" + getMessage()
                + ", getXmlDetail()=" + getXmlDetail() + ", getResultCount()=" + getResultCount()
                + ", getCurrentPageIndex()=" + getCurrentPageIndex() + ", getTotalPageCount()=" + getTotalPageCount() + "]";
    }
}
