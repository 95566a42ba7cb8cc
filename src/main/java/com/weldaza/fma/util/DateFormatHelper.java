/*
 * Formats times and weekday names with the device locale's symbols; a day index is mapped onto
 * Calendar numbering by (day + 1) % 7 + 1, so 0 gives 2 (Monday) and 6 gives 1 (Sunday).
 */
package com.weldaza.fma.util;

import java.text.DateFormat;
import java.text.DateFormatSymbols;

/**
 * Date and time texts in the device locale.
 */
public class DateFormatHelper {

    /**
     * A new short time-only formatter, e.g. "6:30 PM" or "18:30".
     */
    public static DateFormat getSupportedTimeFormatter() {
        return DateFormat.getTimeInstance(DateFormat.SHORT);
    }

    /**
     * The short name of a day index running from 0 (Monday) to 6 (Sunday), e.g. "Mon".
     */
    public static String getShortDayName(int day) {
        // Calendar numbers the days from SUNDAY = 1 to SATURDAY = 7
        return new DateFormatSymbols().getShortWeekdays()[(day + 1) % 7 + 1];
    }
}
