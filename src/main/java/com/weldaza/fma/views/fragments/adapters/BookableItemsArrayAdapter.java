/*
 * Groups free appointment slots into day sections through SectionArrayAdapter. The Sectionizer
 * turns each slot's start into a day label, and the overridden hooks give item rows their layout,
 * view holder and binding. Staff names appear only when the gym settings allow instructor names.
 */
package com.weldaza.fma.views.fragments.adapters;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.ScheduleItem;
import com.weldaza.fma.util.DateFormatHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Free appointment times, one section per day: start and end time, and the staff member when the
 * studio shows instructor names.
 */
public class BookableItemsArrayAdapter extends SectionArrayAdapter<ScheduleItem> {

    private final GymSettings gymSettings;
    /**
     * One formatter per adapter, used for both ends of every slot.
     */
    private final DateFormat timeFormatter = DateFormatHelper.getSupportedTimeFormatter();

    public BookableItemsArrayAdapter(Context context, List<ScheduleItem> items, GymSettings gymSettings) {
        super(context, R.layout.appointment_header_row, android.R.id.text1, items, new Sectionizer<ScheduleItem>() {
            // The same pattern the fragment uses for the day sections it declares.
            private final DateFormat formatter = new SimpleDateFormat("EEEE / MMMM dd");

            @Override
            public String getSection(ScheduleItem item) {
                // Slots with no start date all share one section with a blank label.
                return item.getStartDateTime() != null ? formatter.format(item.getStartDateTime()) : "";
            }
        });
        this.gymSettings = gymSettings;
    }

    private class BookableItemHolder {
        TextView time;
        TextView staff;
    }

    @Override
    protected int getItemResource(int position) {
        return R.layout.bookable_item_row;
    }

    @Override
    protected void createItemViewHolder(int position, View convertView) {
        BookableItemHolder holder = new BookableItemHolder();
        holder.time = (TextView) convertView.findViewById(R.id.bookable_item_time);
        holder.staff = (TextView) convertView.findViewById(R.id.bookable_item_staff);
        convertView.setTag(holder);
    }

    @Override
    protected void bindItemView(int position, View convertView, ViewGroup parent, int viewType) {
        ScheduleItem item = getItem(position);
        // Relies on createItemViewHolder having tagged this view when it was inflated.
        BookableItemHolder holder = (BookableItemHolder) convertView.getTag();
        // For a slot from 9:00 to 9:30 this yields "9:00 - 9:30" in the supported format. A slot
        // with only an end yields " - 9:30".
        String time = item.getStartDateTime() != null ? timeFormatter.format(item.getStartDateTime()) : "";
        if (item.getEndDateTime() != null) {
            time += " - " + timeFormatter.format(item.getEndDateTime());
        }
        holder.time.setText(time);
        // Boolean.TRUE.equals treats a null setting as off. A slot without staff also hides the
        // line.
        boolean showStaff = gymSettings != null && Boolean.TRUE.equals(gymSettings.isInstructorNameAvailable()) && item.getStaff() != null;
        // Visibility is set on every bind so a reused row does not keep the previous slot's staff
        // line.
        holder.staff.setVisibility(showStaff ? View.VISIBLE : View.GONE);
        if (showStaff) {
            holder.staff.setText(Html.fromHtml(item.getStaff().getName()));
        }
    }

    @Override
    protected CharSequence getEmptySectionText() {
        return getContext().getString(R.string.no_appointments);
    }
}
