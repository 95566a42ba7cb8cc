/*
 * Decides whether a visit is still upcoming by comparing its start with the device clock.
 */
package com.weldaza.fma.server.api.xml.helpers;

import com.weldaza.fma.model.Visit;

import java.util.Date;

/**
 * Filters for the visits of GetClientSchedule.
 */
public class VisitsFilter {

    /** True when the visit starts after now (a visit with no start is not). */
    public static boolean isAfterNow(Visit visit) {
        // The clock is read on each call, and a start exactly equal to now counts as not after.
        return visit.getStartDateTime() != null && visit.getStartDateTime().after(new Date());
    }
}
