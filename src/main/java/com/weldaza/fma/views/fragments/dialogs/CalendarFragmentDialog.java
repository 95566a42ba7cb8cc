/*
 * Wraps a CalendarDatePickerDialog in a DialogFragment. newInstance stores the start day in the
 * arguments bundle and keeps the listener in a field, and onCreateDialog reads both to build the
 * dialog.
 */
package com.weldaza.fma.views.fragments.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.weldaza.fma.views.widgets.calendarview.CalendarDatePickerDialog;

/**
 * Shows a CalendarDatePickerDialog opened on the given day (zero-based month).
 */
public class CalendarFragmentDialog extends DialogFragment {

    private CalendarDatePickerDialog.OnDateSetListener listener;

    public static CalendarFragmentDialog newInstance(CalendarDatePickerDialog.OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        CalendarFragmentDialog frag = new CalendarFragmentDialog();
        Bundle args = new Bundle();
        args.putInt("year", year);
        // These keys must match the ones onCreateDialog reads back.
        args.putInt("month", monthOfYear);
        args.putInt("day", dayOfMonth);
        frag.setArguments(args);
        frag.listener = listener;
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle b = getArguments();
        return new CalendarDatePickerDialog(getActivity(), listener, b.getInt("year"), b.getInt("month"), b.getInt("day"));
    }
}
