/*
 * Wraps a CalendarView, preset to the given day, in an alert dialog. Taps on the calendar move the
 * view's tracked date, and the positive button reads that year, month and day and passes them on.
 * The negative button only closes the dialog.
 */
package com.weldaza.fma.views.widgets.calendarview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A dialog with a month calendar. OK hands the picked day to the listener, with a zero-based
 * month.
 */
public class CalendarDatePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

    public interface OnDateSetListener {
        void onDateSet(CalendarView view, int year, int monthOfYear, int dayOfMonth);
    }

    private final OnDateSetListener listener;
    private final CalendarView calendarView;

    public CalendarDatePickerDialog(Context context, OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        super(context);
        this.listener = listener;
        calendarView = new CalendarView(context);
        calendarView.setDate(year, monthOfYear, dayOfMonth);
        setView(calendarView);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), this);
        // With a null listener, Cancel only dismisses the dialog, and this class's onClick is
        // registered for OK alone.
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (OnClickListener) null);
    }

    public CalendarView getCalendarView() {
        return calendarView;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The listener may be null; OK then closes the dialog without reporting a date.
        if (which == BUTTON_POSITIVE && listener != null) {
            listener.onDateSet(calendarView, calendarView.getYear(), calendarView.getMonth(), calendarView.getDayOfMonth());
        }
    }
}
