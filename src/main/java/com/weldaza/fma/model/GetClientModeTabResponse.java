/*
 * Carries a list of client-mode tabs on top of the shared response fields, and supplies a
 * comparator that sorts those tabs by sort order.
 */
package com.weldaza.fma.model;

import java.util.Comparator;
import java.util.List;

public class GetClientModeTabResponse extends BaseMindBodyResponse {
    private List<MBOTab> mboTabs;

    public List<MBOTab> getMboTabs() {
        return mboTabs;
    }

    public void setMboTabs(List<MBOTab> mboTabs) {
        this.mboTabs = mboTabs;
    }

    /**
     * Each call returns a new comparator that orders tabs by getSortOrder(), lowest first, and
     * returns 0 when the two orders compare equal.
     */
    public static Comparator<MBOTab> getComparatorByTabOrder(){
      return new Comparator<MBOTab>() {
            @Override
            public int compare(MBOTab lhs, MBOTab rhs) {
                return  lhs.getSortOrder() == rhs.getSortOrder() ? 0 : (lhs.getSortOrder() > rhs.getSortOrder() ? 1 : -1);
            }
        };

    }

    @Override
    public String toString() {
        // Uses the inherited getters so the printout also shows the base response fields.
        return "GetClientModeTabResponse [mboTabs=" + mboTabs + ", getStatus()=" + getStatus()
                + ", getMessage()=" + getMessage() + ", getXmlDetail()="
                + getXmlDetail() + ", getResultCount()=" + getResultCount()
                + ", getCurrentPageIndex()=" + getCurrentPageIndex()
                + ", getTotalPageCount()=" + getTotalPageCount() + "]";
    }


}
