/*
 * Builds one row per Visit in the shared InfoRowHolder layout: the HTML-parsed name on top and a
 * when-line beneath it. The when-line is assembled in getView from the start and end times, using
 * the two formatters held for the adapter's lifetime.
 */
package com.weldaza.fma.views.fragments.adapters;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.weldaza.fma.model.Visit;
import com.weldaza.fma.util.DateFormatHelper;

import java.text.DateFormat;
import java.util.List;

/**
 * The client's visits: name, day and time span. The visits of a client's schedule carry no staff
 * or waitlist data, so the instructor and waitlist-confirmation flags change nothing here.
 */
public class ProfileMyClassesAdapter extends ArrayAdapter<Visit> {

    /**
     * Both formatters follow the device locale. The date uses the medium style, and the time
     * pattern comes from DateFormatHelper.
     */
    private final DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.MEDIUM);
    private final DateFormat timeFormatter = DateFormatHelper.getSupportedTimeFormatter();

    public ProfileMyClassesAdapter(Context context, List<Visit> visits, boolean isInstructorAvailable, boolean hideWaitlistConfirmInfo) {
        super(context, 0, visits);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The view returned by getRow carries an InfoRowHolder as its tag. The set call below
        // fills it with the title, the when-line and a null third value.
        convertView = InfoRowHolder.getRow(getContext(), convertView, parent);
        Visit visit = getItem(position);
        // With no start time the when-line stays empty, even if an end time exists. With a start
        // but no end it holds only the date and start time, such as "<date> 18:00" instead of
        // "<date> 18:00 - 19:00".
        String when = "";
        if (visit.getStartDateTime() != null) {
            when = dateFormatter.format(visit.getStartDateTime()) + " " + timeFormatter.format(visit.getStartDateTime());
            if (visit.getEndDateTime() != null) {
                when += " - " + timeFormatter.format(visit.getEndDateTime());
            }
        }
        ((InfoRowHolder) convertView.getTag()).set(visit.getName() != null ? Html.fromHtml(visit.getName()) : "", when, null);
        return convertView;
    }
}
