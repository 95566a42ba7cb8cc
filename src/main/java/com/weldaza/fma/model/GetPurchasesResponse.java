/*
 * Holds the sale items of a purchases answer with the shared status and paging fields, and
 * supplies a comparator that orders sale items by sale time. The list is kept as given and may be
 * null.
 */
package com.weldaza.fma.model;

import java.util.Comparator;
import java.util.List;

public class GetPurchasesResponse extends BaseMindBodyResponse {

    private List<SaleItem> saleItems;

    public List<SaleItem> getSaleItems() {
        return saleItems;
    }

    public void setSaleItems(List<SaleItem> saleItems) {
        this.saleItems = saleItems;
    }

    /**
     * Each call returns a new comparator, ascending by date; null dates sort first.
     */
    public static Comparator<SaleItem> getSaleItemComparatorByDate() {
        return new Comparator<SaleItem>() {
            @Override
            public int compare(SaleItem lhs, SaleItem rhs) {
                // Compares getSaleDateTime through the inherited static compareDates, so purchases
                // follow exactly the same ordering rules as the class, visit and enrollment
                // comparators.
                return compareDates(lhs.getSaleDateTime(), rhs.getSaleDateTime());
            }
        };
    }

    @Override
    public String toString() {
        return "GetPurchasesResponse [saleItems=" + saleItems
                + ", getStatus()=" + getStatus() + ", getMessage()=" + getMessage() + ", getXmlDetail()=" + getXmlDetail()
                + ", getResultCount()=" + getResultCount() + ", getCurrentPageIndex()=" + getCurrentPageIndex()
                + ", getTotalPageCount()=" + getTotalPageCount() + "]";
    }
}
