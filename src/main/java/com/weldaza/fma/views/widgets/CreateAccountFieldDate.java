/*
 * Shows a FieldInfo date value as a medium-style date and lets the user replace it through a
 * DateWheelDialogFragment. The picked day comes back through dateSetListener, which writes the
 * field's value string and redraws the text. showValue parses that same string, so the stored
 * format and the shown text stay in step. The constructor draws the current value at once, before
 * any helper is set.
 */
package com.weldaza.fma.views.widgets;

import android.app.DatePickerDialog;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.domain.view.CreateAccountViewDomain.FieldInfo;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.views.fragments.dialogs.DateWheelDialogFragment;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * A labelled date of the create-account form. A tap opens the day, month and year wheels once a
 * dialog helper is set; the value is kept as yyyy-MM-dd'T'HH:mm:ss.
 */
public class CreateAccountFieldDate extends LinearLayout {

    private static final int YEARS_BACK = 100;
    /**
     * Formats and parses in the default time zone, so a stored value reads back to the same day on
     * the same device.
     */
    private final SimpleDateFormat valueFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private final TextView widget;
    private final FieldInfo info;
    private DialogHelper dialogHelper;

    public CreateAccountFieldDate(Context context, int label, FieldInfo info) {
        super(context);
        this.info = info;
        setOrientation(VERTICAL);
        inflate(context, R.layout.create_account_field_date, this);
        ((TextView) findViewById(R.id.label)).setText(label);
        widget = (TextView) findViewById(R.id.widget);
        showValue();
        widget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only whether a helper is set matters here; the dialog is shown through the
                // static DialogHelper method. The cast requires this view to sit in a
                // FragmentActivity.
                if (dialogHelper != null) {
                    DialogHelper.showFragmentDialog((FragmentActivity) getContext(), DateWheelDialogFragment.newInstance(
                            R.string.create_account_label_birth_date, YEARS_BACK, 0, dateSetListener,
                            DateWheelDialogFragment.DAY | DateWheelDialogFragment.MONTH | DateWheelDialogFragment.YEAR));
                }
            }
        });
    }

    public void setDialogHelper(DialogHelper dialogHelper) {
        this.dialogHelper = dialogHelper;
    }

    private final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // GregorianCalendar takes a zero-based month and gives local midnight. For example,
            // year 2000, month 0, day 15 is stored as "2000-01-15T00:00:00".
            info.setValue(valueFormat.format(new GregorianCalendar(year, monthOfYear, dayOfMonth).getTime()));
            showValue();
        }
    };

    private void showValue() {
        try {
            // A null or unparsable value shows as blank and leaves the stored value untouched.
            Date date = info.getValue() != null ? valueFormat.parse(info.getValue()) : null;
            widget.setText(date != null ? DateFormat.getDateInstance(DateFormat.MEDIUM).format(date) : "");
        } catch (ParseException e) {
            widget.setText("");
        }
    }
}
