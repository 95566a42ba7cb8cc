/*
 * Mirrors the platform calendar's selection into a Calendar. Taps update it through the change
 * listener, and setDate sets it and moves the widget to that day. The getters always read this
 * copy, not the widget's own date.
 */
package com.weldaza.fma.views.widgets.calendarview;

import android.content.Context;
import android.util.AttributeSet;

import java.util.Calendar;

/**
 * The month-grid calendar the date pickers show. It keeps the picked day as year, zero-based
 * month and day of month.
 */
public class CalendarView extends android.widget.CalendarView {

    /**
     * Also carries the time of day from its creation, since only year, month and day are ever set
     * on it.
     */
    private final Calendar selected = Calendar.getInstance();

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Set on super as the mirror listener; any later listener set on the widget would replace
        // it, and the getters would stop following taps.
        super.setOnDateChangeListener(new OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(android.widget.CalendarView view, int year, int month, int dayOfMonth) {
                selected.set(year, month, dayOfMonth);
            }
        });
    }

    public void setDate(int year, int monthOfYear, int dayOfMonth) {
        selected.set(year, monthOfYear, dayOfMonth);
        // animate false and center true: the widget jumps to the day without scrolling and brings
        // it into view.
        setDate(selected.getTimeInMillis(), false, true);
    }

    public int getYear() {
        return selected.get(Calendar.YEAR);
    }

    public int getMonth() {
        return selected.get(Calendar.MONTH);
    }

    public int getDayOfMonth() {
        return selected.get(Calendar.DAY_OF_MONTH);
    }
}
