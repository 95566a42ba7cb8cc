/*
 * Turns ClassData and ClassSchedule models into CalendarData events and writes them through the
 * Android calendar content provider. Adding looks up one visible calendar with at least
 * contributor access and inserts one Events row per item. A dialog then reports whether the events
 * were added. Removal deletes rows by title and start milliseconds, the same values that adding
 * writes, so it finds an event only while its title and start are unchanged. Provider failures,
 * including a missing calendar permission, are logged and never thrown.
 */
package com.weldaza.fma.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.util.Log;

import com.weldaza.fma.R;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.constants.LogConstants;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.Location;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Adds classes, workshops and appointments to the user's calendar and removes cancelled classes,
 * writing the events straight into the first writable calendar. The listener is always called:
 * after adding, when the result dialog is closed; after removing, at once.
 */
public class CalendarHelper {

    /**
     * Log tag for the warnings and debug lines below.
     */
    private static final String TAG = CalendarHelper.class.getSimpleName();

    /**
     * One event: title, location, start and end.
     */
    public static class CalendarData {
        /**
         * Null when the class has no description; location is null when the model has no location.
         */
        private String title;
        private String location;
        private Date startTime;
        private Date endTime;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getLocation() {
            return location;
        }

        public void setLocation(String location) {
            this.location = location;
        }

        public Date getStartTime() {
            return startTime;
        }

        public void setStartTime(Date startTime) {
            this.startTime = startTime;
        }

        public Date getEndTime() {
            return endTime;
        }

        public void setEndTime(Date endTime) {
            this.endTime = endTime;
        }

        @Override
        public String toString() {
            return "CalendarData [title=" + title + ", location=" + location + ", startTime=" + startTime + ", endTime=" + endTime + "]";
        }
    }

    /**
     * The twelve month names, indexed like Calendar.MONTH.
     */
    public static String[] getMonthsOfTheYear() {
        // The default-locale array has a thirteenth, empty entry; copying 12 drops it, so index 0
        // is January, like Calendar.JANUARY.
        return Arrays.copyOf(new DateFormatSymbols().getMonths(), 12);
    }

    public static void addClassesToCalendar(Activity activity, List<ClassData> classes, DialogInterface.OnClickListener listener) {
        List<CalendarData> events = new ArrayList<CalendarData>();
        for (ClassData classData : classes) {
            // One event per class, in list order; the title is null when the class has no
            // description.
            events.add(toCalendarData(classData.getClassDescription() != null ? classData.getClassDescription().getName() : null,
                    classData.getLocation(), classData.getStartDateTime(), classData.getEndDateTime()));
        }
        addClassesToCalendar(events, listener, activity);
    }

    /**
     * Adds the workshop from its start date, at its start and end time of day.
     */
    public static void addEnrollmentToUserCalendar(Activity activity, ClassSchedule enrollment, DialogInterface.OnClickListener listener) {
        List<CalendarData> events = new ArrayList<CalendarData>();
        // The schedule's date and time fields are merged. For example, StartDate 2014-03-05 with
        // StartTime 18:30 gives 2014-03-05 18:30:00, and the end uses the same day with EndTime. A
        // workshop that spans several days therefore becomes a single event on its first day.
        events.add(toCalendarData(enrollment.getClassDescription() != null ? enrollment.getClassDescription().getName() : null,
                enrollment.getLocation(), atTimeOf(enrollment.getStartDate(), enrollment.getStartTime()),
                atTimeOf(enrollment.getStartDate(), enrollment.getEndTime())));
        addClassesToCalendar(events, listener, activity);
    }

    public static void addClassesToCalendar(List<CalendarData> events, final DialogInterface.OnClickListener listener, Activity activity) {
        // Stays false when no calendar is found or any insert throws; events inserted before a
        // failure are kept.
        boolean added = false;
        try {
            Long calendarId = findCalendarId(activity.getContentResolver());
            if (calendarId != null) {
                for (CalendarData event : events) {
                    ContentValues values = new ContentValues();
                    values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
                    values.put(CalendarContract.Events.TITLE, event.getTitle());
                    // With the customization flag set, no EVENT_LOCATION is written at all.
                    if (!ApplicationConstants.CUSTOMIZATIONS_HIDE_CALENDAR_ADDRESS) {
                        values.put(CalendarContract.Events.EVENT_LOCATION, event.getLocation());
                    }
                    // A null start throws here; the exception is caught below and the not-added
                    // message is shown.
                    values.put(CalendarContract.Events.DTSTART, event.getStartTime().getTime());
                    // With no end time the event ends at its start, giving a zero-length event.
                    values.put(CalendarContract.Events.DTEND, (event.getEndTime() != null ? event.getEndTime() : event.getStartTime()).getTime());
                    // DTSTART and DTEND are UTC milliseconds; the device's default zone ID is
                    // stored as the event's zone.
                    values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
                    activity.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
                }
                added = true;
            }
        } catch (Exception e) {
            Log.w(TAG, "Cannot add calendar events", e);
        }
        // The dialog is always shown, whatever the outcome. The OK button has no handler of its
        // own, so it only dismisses the dialog.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setIcon(android.R.drawable.ic_popup_reminder)
                .setMessage(added ? R.string.calendar_events_added : R.string.calendar_events_not_added)
                .setPositiveButton(R.string.dialog_ok_button_text, null)
                .create();
        // onDismiss runs however the dialog closes (OK, back, or a touch outside). The listener is
        // therefore called exactly once, always with BUTTON_POSITIVE, so it cannot tell success
        // from failure.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (listener != null) {
                    listener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                }
            }
        });
        dialog.show();
    }

    /**
     * Deletes the events with each class's title and start time.
     */
    public static void removeClassesFromoCalendar(Activity activity, List<ClassData> classes, DialogInterface.OnClickListener listener) {
        try {
            for (ClassData classData : classes) {
                // Both the title and the start are needed for the match, so classes missing either
                // are skipped and never deleted.
                if (classData.getStartDateTime() == null || classData.getClassDescription() == null) {
                    continue;
                }
                // There is no CALENDAR_ID condition, so matching events in every calendar are
                // deleted, including ones not created here. A renamed class matches nothing, and
                // the count is 0.
                int deleted = activity.getContentResolver().delete(CalendarContract.Events.CONTENT_URI,
                        CalendarContract.Events.TITLE + " = ? AND " + CalendarContract.Events.DTSTART + " = ?",
                        new String[] { classData.getClassDescription().getName(), String.valueOf(classData.getStartDateTime().getTime()) });
                if (LogConstants.DEBUG) Log.d(TAG, "Removed " + deleted + " calendar events");
            }
        } catch (Exception e) {
            // An exception stops the loop, so classes after the failing one are not removed.
            Log.w(TAG, "Cannot remove calendar events", e);
        }
        if (listener != null) {
            // Called at once with a null dialog, so the listener must not use its dialog argument.
            listener.onClick(null, DialogInterface.BUTTON_POSITIVE);
        }
    }

    private static CalendarData toCalendarData(String title, Location location, Date start, Date end) {
        CalendarData data = new CalendarData();
        data.setTitle(title);
        // The location text is "Name, Address", e.g. "Studio A, 1 Main St", or just the name when
        // the address is empty; Address2 is not used.
        if (location != null) {
            String address = location.getAddress();
            data.setLocation(address != null && address.length() > 0 ? location.getName() + ", " + address : location.getName());
        }
        data.setStartTime(start);
        data.setEndTime(end);
        return data;
    }

    private static Date atTimeOf(Date day, Date time) {
        if (day == null || time == null) {
            // When one part is missing, the other is returned unchanged, and null when both are
            // missing.
            return day != null ? day : time;
        }
        Calendar dayCalendar = Calendar.getInstance();
        dayCalendar.setTime(day);
        Calendar timeCalendar = Calendar.getInstance();
        timeCalendar.setTime(time);
        // Only the hour and minute come from time, and seconds are zeroed; both calendars use the
        // default zone.
        dayCalendar.set(Calendar.HOUR_OF_DAY, timeCalendar.get(Calendar.HOUR_OF_DAY));
        dayCalendar.set(Calendar.MINUTE, timeCalendar.get(Calendar.MINUTE));
        dayCalendar.set(Calendar.SECOND, 0);
        return dayCalendar.getTime();
    }

    private static Long findCalendarId(ContentResolver resolver) {
        // Visible calendars whose access level is at least contributor, i.e. writable ones. With
        // no sort order, "first" is whichever row the provider returns first.
        Cursor cursor = resolver.query(CalendarContract.Calendars.CONTENT_URI, new String[] { CalendarContract.Calendars._ID },
                CalendarContract.Calendars.VISIBLE + " = 1 AND " + CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " >= ?",
                new String[] { String.valueOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR) }, null);
        // The provider may return a null cursor, and this is reported as no calendar.
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : null;
        } finally {
            // Closed in finally so the cursor is released even when reading it throws.
            cursor.close();
        }
    }
}
