/*
 * Holds the promo codes a lookup returned, together with the shared response status and paging
 * fields.
 */
package com.weldaza.fma.model;

import java.util.ArrayList;
import java.util.List;

public class GetPromoForClientWithPromoCodeResponse extends BaseMindBodyResponse {

    private List<MBOPromo> mboPromos;

    public void setMBOPromos(List<MBOPromo> mboPromos) {
        this.mboPromos = mboPromos;
    }

    public List<MBOPromo> getMBOPromos() {
        // A null list is replaced by a new empty list stored in the field, so callers can iterate
        // without a null check and any items they add stay in this response. toString called
        // before the first get still prints null.
        if (mboPromos == null) {
            mboPromos = new ArrayList<MBOPromo>();
        }
        return mboPromos;
    }

    @Override
    public String toString() {
        return "GetPromoForClientWithPromoCodeResponse [mboPromos=" + mboPromos
                + ", getStatus()=" + getStatus() + ", getMessage()=" + getMessage() + ", getXmlDetail()=" + getXmlDetail()
                + ", getResultCount()=" + getResultCount() + ", getCurrentPageIndex()=" + getCurrentPageIndex()
                + ", getTotalPageCount()=" + getTotalPageCount() + "]";
    }
}
