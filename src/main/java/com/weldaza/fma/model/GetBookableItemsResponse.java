/*
 * Extends the shared response with a list of schedule items and offers a comparator that orders
 * them by start time through the base class's compareDates.
 */
package com.weldaza.fma.model;

import java.util.Comparator;
import java.util.List;

public class GetBookableItemsResponse extends BaseMindBodyResponse {

    private List<ScheduleItem> scheduleItems;

    public List<ScheduleItem> getScheduleItems() {
        return scheduleItems;
    }

    public void setScheduleItems(List<ScheduleItem> scheduleItems) {
        this.scheduleItems = scheduleItems;
    }

    /**
     * Each call returns a new comparator, ascending by date; null dates sort first.
     */
    public static Comparator<ScheduleItem> getItemComparatorByDate() {
        return new Comparator<ScheduleItem>() {
            @Override
            public int compare(ScheduleItem lhs, ScheduleItem rhs) {
                // Calls getStartDateTime on both items, so a null item in the list throws here.
                // Equal dates give 0, and a stable sort such as Collections.sort keeps those items
                // in their original order.
                return compareDates(lhs.getStartDateTime(), rhs.getStartDateTime());
            }
        };
    }

    @Override
    public String toString() {
        return "GetBookableItemsResponse [scheduleItems=" + scheduleItems
                + ", getStatus()=" + getStatus() + ", getMessage()=" + getMessage() + ", getXmlDetail()=" + getXmlDetail()
                + ", getResultCount()=" + getResultCount() + ", getCurrentPageIndex()=" + getCurrentPageIndex()
                + ", getTotalPageCount()=" + getTotalPageCount() + "]";
    }
}
