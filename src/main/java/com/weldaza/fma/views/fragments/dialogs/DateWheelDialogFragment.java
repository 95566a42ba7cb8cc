package com.weldaza.fma.views.fragments.dialogs;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.weldaza.fma.R;
import com.weldaza.fma.util.CalendarHelper;
import com.weldaza.fma.util.FMAButtonHelper;
import com.weldaza.fma.views.fragments.adapters.DateArrayAdapter;
import com.weldaza.fma.views.fragments.adapters.DateNumericAdapter;

import java.util.Calendar;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;

/**
 *
 * Dialog that shows date wheel picker
 *
 */
public class DateWheelDialogFragment extends DialogFragment {
    /**
     * Bit flags combined with | for the fields argument. For example, DAY | MONTH = 3 shows the
     * day and month wheels only.
     */
    public static int DAY = 1;
    public static int MONTH = 1<<1;
    public static int YEAR = 1<<2;

    private Calendar calendar;
    private WheelView month;
    private WheelView year;
    private WheelView day;
    private ViewGroup mSpinners;

    private int monthNum;
    private int dayNum;
    private int yearNum;
    /**
     * Interface that will notify that a value has changed
     */
    private DatePickerDialog.OnDateSetListener dateChangeListener;

    /**
     * The listener is kept in a field rather than in the arguments, so only this instance holds
     * it.
     */
    public static DateWheelDialogFragment newInstance(int title, int minusYears, int plusYears,
            DatePickerDialog.OnDateSetListener lsnr, int fields) {
        DateWheelDialogFragment frag = new DateWheelDialogFragment();
        Bundle args = new Bundle();
        frag.dateChangeListener = lsnr;
        args.putInt("title", title);
        args.putInt("fields", fields);
        args.putInt("minusYears", minusYears);
        args.putInt("plusYears", plusYears);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts at the current date, which sets the initial position of every wheel.
        calendar = Calendar.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.expiration_date_picker, container, false);
        Bundle args = getArguments();
        // Without arguments, all three wheels show and the year range holds only the current year.
        int mask = DAY | MONTH | YEAR, minusYears = 0, plusYears = 0;
        if (args != null) {
            getDialog().setTitle(args.getInt("title"));
            mask = args.getInt("fields");
            minusYears = args.getInt("minusYears");
            plusYears = args.getInt("plusYears");
        }
        mSpinners = (ViewGroup) v.findViewById(R.id.spinners);
        // month
        month = (WheelView) v.findViewById(R.id.month);
        // day
        day = (WheelView) v.findViewById(R.id.day);
        // year
        year = (WheelView) v.findViewById(R.id.year);
        // Reorder spinners if needed
        reorderSpinners();

        if ((DAY & mask) == 0) {
            // Day is not shown, set to first date of month in order to be able
            // to always display all the days of the month when setting to a
            // specific month
            // (think about 31 day march with 30 day april for example!)
            calendar.set(Calendar.DAY_OF_MONTH, 1);
        }

        // Always 31 labels whatever the month. verifyValidDate pulls the wheel back when the day
        // overflows.
        final String[] days = new String[31];
        for (int i = 0; i < days.length; i++) {
            days[i] = String.valueOf(i + 1);
        }
        int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
        dayNum = currentDay;

        // Wheel index is day minus one. For example, day 15 selects item 14.
        day.setViewAdapter(new DateArrayAdapter(getActivity(), days, currentDay - 1));
        day.setCurrentItem(currentDay - 1);
        day.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                dayNum = Integer.valueOf(days[newValue]);
                int maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                // Only apply the day to the calendar while it is below the month's maximum
                if (dayNum < maxDay) {
                    calendar.set(Calendar.DAY_OF_MONTH, dayNum);
                }
                verifyValidDate();
            }
        });

        // Calendar.MONTH is zero-based, so the wheel index equals the month value and onDateSet
        // receives a zero-based month.
        int curMonth = calendar.get(Calendar.MONTH);
        monthNum = curMonth;
        String months[] = CalendarHelper.getMonthsOfTheYear();
        month.setViewAdapter(new DateArrayAdapter(getActivity(), months, curMonth));
        month.setCurrentItem(curMonth);
        month.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                monthNum = newValue;
                // Day 1 first, so that a day past the new month's end does not roll the month on.
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.MONTH, newValue);
                verifyValidDate();
            }
        });

        int curYear = calendar.get(Calendar.YEAR);
        // For current year Y, minusYears 2 and plusYears 5, the wheel runs Y-2..Y+5 (eight items)
        // with Y at index 2.
        final int minYear = curYear - minusYears;
        final int maxYear = curYear + plusYears;
        yearNum = curYear;
        year.setViewAdapter(new DateNumericAdapter(getActivity(), minYear, maxYear,
                minusYears));
        year.setCurrentItem(minusYears);
        year.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // Index 0 maps to minYear, so the year is minYear plus the wheel index.
                yearNum = minYear + newValue;
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.YEAR, yearNum);
                verifyValidDate();
            }
        });

        changeWheelVisibility(mask);


        Button ok = (Button) v.findViewById(R.id.ok);
        FMAButtonHelper.setButtonBackgroundColor(ok, getResources().getColor(R.color.successAction));
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dateChangeListener != null) {
                    // Calling onDateSet will send blindly the date to the calling activity so we
                    // send null to view
                    dateChangeListener.onDateSet(null, yearNum, monthNum, dayNum);
                    dismiss();
                }
            }
        });

        return v;
    }

    /**
     * Run after a day, month or year change. For example, day 31 with April (maximum 30) moves the
     * wheel to item 29, which is day 30.
     */
    private void verifyValidDate() {
        int maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        if (dayNum > maxDay) {
            // Step the day wheel back one day; its listener repeats this until the day is valid
            day.setCurrentItem(dayNum - 2, true);
        }
    }

    /**
     * Sets the visibility of the wheels based on the current mask
     * @param mask
     */
    private void changeWheelVisibility(int mask) {
        // A hidden wheel still holds its value, and that value is still passed to onDateSet.
        day.setVisibility((DAY & mask) == DAY ? View.VISIBLE : View.GONE);
        month.setVisibility((MONTH & mask) == MONTH ? View.VISIBLE : View.GONE);
        year.setVisibility((YEAR & mask) == YEAR ? View.VISIBLE : View.GONE);
    }

    /**
     * Orders the wheels by the locale's date format. It must run after day, month and year are
     * looked up, because it removes all children and re-adds those three. Any other format
     * character throws.
     */
    private void reorderSpinners() {
        mSpinners.removeAllViews();
        final char[] order = DateFormat.getDateFormatOrder(getActivity());
        final int spinnerCount = order.length;
        for (int i = 0; i < spinnerCount; i++) {
            switch (order[i]) {
            case DateFormat.DATE:
                mSpinners.addView(day);

                break;
            case DateFormat.MONTH:
                mSpinners.addView(month);
                break;
            case DateFormat.YEAR:
                mSpinners.addView(year);
                break;
            default:
                throw new IllegalArgumentException();
            }
        }
    }
}
