/*
 * Runs the schedule screens against the seeded server. Tests book, cancel and waitlist classes,
 * book a recurring series, share a class, and open an instructor; they check both the screen and
 * the server's visits and waitlist tables. `fragment` finds the resumed fragment of a type,
 * `scheduled` and `openClass` find a class in its list by id, and `number` reads one value from
 * the server. DeviceCalendar stands in for the device calendar through its content authority, and
 * tests that use it must create it before launch. Server rows are often changed between taps, so
 * the app meets each case only when it next calls the server.
 */
package com.weldaza.fma.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.weldaza.fma.AppDriver;
import com.weldaza.fma.AppTestBase;
import com.weldaza.fma.R;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.views.ReservationCellInfo;
import com.weldaza.fma.views.fragments.BuyServicesFragment;
import com.weldaza.fma.views.fragments.ScheduleClassDetail;
import com.weldaza.fma.views.fragments.ScheduleClasses;
import com.weldaza.fma.views.fragments.ScheduleStaffInfoFragment;
import com.weldaza.fma.views.widgets.calendarview.CalendarDatePickerDialog;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The classes tab: schedule by day, class detail and its bookings, recurring sign-up, staff info.
 * Class ids of the seed: schedule id * 100 + 30 + days from today (1: Vinyasa, 3: full Yin Yoga, 8: Power Spin without cancel).
 */
public class ClassesTest extends AppTestBase {

    private static AppDriver launchAsJane() {
        // Turning gym 2 off before launch leaves one studio, so the member lands directly in its
        // schedule.
        server.execute("UPDATE gyms SET enabled = FALSE WHERE id = 2");
        return launchAs("100001", "jane", "secret1", null);
    }

    /**
     * Only a resumed fragment counts, so one still held on the back stack is skipped. The error
     * includes the screen text to show where the app actually is.
     */
    private static <F extends Fragment> F fragment(AppDriver app, Class<F> type) {
        for (Fragment f : ((MainNavigationActivity) app.current()).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isResumed()) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName() + "\n" + app.screenText());
    }

    /**
     * Items that are not ClassData, such as day headings, are skipped. A class outside the days
     * already loaded fails the test.
     */
    private static ClassData scheduled(AppDriver app, int classId) {
        ListView list = fragment(app, ScheduleClasses.class).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ClassData && ((ClassData) item).getId() == classId) return (ClassData) item;
        }
        throw new AssertionError("class " + classId + " not listed");
    }

    /**
     * Every row with the id is clicked, normally just one; after settling, the detail fragment
     * must be resumed or `fragment` throws.
     */
    private static ScheduleClassDetail openClass(AppDriver app, int classId) {
        ListView list = fragment(app, ScheduleClasses.class).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ClassData && ((ClassData) item).getId() == classId) list.performItemClick(null, i, i);
        }
        app.settle();
        return fragment(app, ScheduleClassDetail.class);
    }

    private static Button button(AppDriver app) {
        return app.current().findViewById(R.id.class_button);
    }

    private static long number(String sql, Object... args) {
        // Returns the first column of the first row as a long, which serves both COUNT(*) and id
        // queries.
        return ((Number) server.select(sql, args).get(0).values().iterator().next()).longValue();
    }

    /** The Evening Flow class the member is booked into, a few hours ahead. */
    private static int eveningFlowSoon() {
        // The first matching visit is taken, so only one Evening Flow visit should exist.
        return (int) number("SELECT class_id FROM visits WHERE name = 'Evening Flow'");
    }

    private static String text(AppDriver app, int id, Object... args) {
        // Formatting the resource with the same arguments gives the exact text the app shows.
        return app.current().getString(id, args);
    }

    private static void failsWith(AppDriver app, String message) {
        // Tapping the class button must bring up a dialog with the message, which the positive
        // button then dismisses.
        button(app).performClick();
        app.settle();
        assertTrue(app.screenText(), app.screenText().contains(message));
        pressDialogButton(app, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void memberBooksAClassAddsItToTheCalendarAndSeesItMarkedOnTheSchedule() {
        // Creating the provider under the calendar authority sends the app's calendar queries,
        // inserts and deletes to DeviceCalendar; onCreate also empties its event list.
        Robolectric.buildContentProvider(DeviceCalendar.class).create(CalendarContract.AUTHORITY);
        AppDriver app = launchAsJane();
        // Class 131, schedule 1 one day out, is already booked in the seed.
        assertEquals(ClassData.ClassRowState.Reserved, scheduled(app, 131).getClassState());
        openClass(app, 132);
        assertEquals(text(app, R.string.class_signup_button), button(app).getText().toString());
        button(app).performClick();
        app.settle();
        assertTrue(app.screenText(), app.screenText().contains(text(app, R.string.dialog_now_you_registered_message, "Vinyasa Yoga")));
        // The first press closes the registration dialog and the second answers the next one,
        // after which the calendar confirmation shows.
        pressDialogButton(app, AlertDialog.BUTTON_POSITIVE);
        pressDialogButton(app, AlertDialog.BUTTON_POSITIVE);
        assertTrue(app.screenText(), app.screenText().contains(text(app, R.string.calendar_events_added)));
        pressDialogButton(app, AlertDialog.BUTTON_POSITIVE);
        // The class name becomes the calendar event's title.
        assertEquals("Vinyasa Yoga", DeviceCalendar.events.get(0).getAsString(CalendarContract.Events.TITLE));
        assertEquals(text(app, R.string.class_cancel_button), button(app).getText().toString());
        app.current().onBackPressed();
        app.settle();
        // Back on the schedule, the new booking is already marked.
        assertEquals(ClassData.ClassRowState.Reserved, scheduled(app, 132).getClassState());
    }

    @Test
    public void memberCancelsABookingAndItLeavesTheCalendar() {
        // The booking is added directly on the server, so the app starts with class 134 reserved.
        server.execute("INSERT INTO visits(client_id, class_id, start_dt, end_dt, name) SELECT '100001', id, start_dt, end_dt, 'Vinyasa Yoga' FROM classes WHERE id = 134");
        Robolectric.buildContentProvider(DeviceCalendar.class).create(CalendarContract.AUTHORITY);
        AppDriver app = launchAsJane();
        // A matching calendar event is seeded with the class start in milliseconds. DeviceCalendar
        // deletes by comparing title and start as strings, so both must equal what the app sends.
        ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.TITLE, "Vinyasa Yoga");
        event.put(CalendarContract.Events.DTSTART, scheduled(app, 134).getStartDateTime().getTime());
        DeviceCalendar.events.add(event);
        openClass(app, 134);
        button(app).performClick();
        // The positive press confirms the cancellation.
        pressDialogButton(app, AlertDialog.BUTTON_POSITIVE);
        assertTrue(app.screenText(), app.screenText().contains(text(app, R.string.dialog_class_has_been_canceled_message, "Vinyasa Yoga")));
        pressDialogButton(app, AlertDialog.BUTTON_POSITIVE);
        assertEquals(text(app, R.string.class_signup_button), button(app).getText().toString());
        // The visit is gone from the server and the calendar event is removed with it.
        assertEquals(0, number("SELECT COUNT(*) FROM visits WHERE class_id = 134"));
        assertTrue(DeviceCalendar.events.isEmpty());
    }

    @Test
    public void memberLateCancelsAClassStartingSoon() {
        AppDriver app = launchAsJane();
        // This class starts within hours, so cancelling counts as late.
        openClass(app, eveningFlowSoon());
        button(app).performClick();
        pressDialogButton(app, AlertDialog.BUTTON_POSITIVE);
        assertTrue(app.screenText(), app.screenText().contains(text(app, R.string.class_late_cancel_warning_msg, "Evening Flow")));
        // The first press accepts the late-cancel warning and the second dismisses the result.
        pressDialogButton(app, AlertDialog.BUTTON_POSITIVE);
        pressDialogButton(app, AlertDialog.BUTTON_POSITIVE);
        assertEquals(text(app, R.string.class_signup_button), button(app).getText().toString());
        // A late cancel keeps the visit row and flags it instead of deleting it.
        assertEquals(1, number("SELECT COUNT(*) FROM visits WHERE name = 'Evening Flow' AND late_cancelled"));
    }

    @Test
    public void memberLeavesAndJoinsTheWaitlistOfAFullClass() {
        AppDriver app = launchAsJane();
        // The seed already has the member on the waitlist of class 331.
        openClass(app, 331);
        assertEquals(text(app, R.string.class_cancel_waitlist_button), button(app).getText().toString());
        button(app).performClick();
        pressDialogButton(app, AlertDialog.BUTTON_POSITIVE);
        pressDialogButton(app, AlertDialog.BUTTON_POSITIVE);
        assertEquals(text(app, R.string.class_waitlist_button), button(app).getText().toString());
        // Leaving the waitlist deletes the row rather than flagging it.
        assertEquals(0, number("SELECT COUNT(*) FROM waitlist"));
        button(app).performClick();
        app.settle();
        assertTrue(app.screenText(), app.screenText().contains(text(app, R.string.dialog_client_added_to_wait_list_message, "Yin Yoga")));
        pressDialogButton(app, AlertDialog.BUTTON_POSITIVE);
        assertEquals(text(app, R.string.class_cancel_waitlist_button), button(app).getText().toString());
        assertEquals(1, number("SELECT COUNT(*) FROM waitlist WHERE class_id = 331 AND client_id = '100001'"));
    }

    @Test
    public void eachBookingMistakeShowsItsMessage() {
        // A visit with no class id at the same hours as class 132 makes the member already booked
        // at that time.
        server.execute("INSERT INTO visits(client_id, start_dt, end_dt, name) SELECT '100001', start_dt, end_dt, 'Clash' FROM classes WHERE id = 132");
        AppDriver app = launchAsJane();
        openClass(app, 132);
        failsWith(app, text(app, R.string.class_error_client_already_booked));
        // Each step clears the previous cause and adds the next, while the same detail screen
        // stays open.
        server.execute("DELETE FROM visits WHERE name = 'Clash'");
        server.execute("INSERT INTO class_prereqs VALUES (1, 3)");
        failsWith(app, text(app, R.string.class_error_client_dont_meet_prereqs));
        server.execute("DELETE FROM class_prereqs");
        server.execute("UPDATE classes SET max_capacity = 0 WHERE id = 132");
        failsWith(app, "Class is full.");
        // Moving the start to one minute ago puts the class outside the booking window.
        server.execute("UPDATE classes SET max_capacity = 20, start_dt = DATEADD(MINUTE, -1, LOCALTIMESTAMP) WHERE id = 132");
        failsWith(app, text(app, R.string.class_error_outside_schedule_window));
        // Once the class is bookable again, the member's services have no visits left, so booking
        // leads to the store.
        server.execute("UPDATE classes SET start_dt = DATEADD(MINUTE, -60, end_dt) WHERE id = 132");
        server.execute("UPDATE client_services SET remaining = 0 WHERE client_id = '100001'");
        button(app).performClick();
        app.settle();
        // The store receives the class being booked as a serializable list, so the purchase pays
        // for class 132.
        List<?> unpaid = (List<?>) fragment(app, BuyServicesFragment.class).getArguments().getSerializable("BuyServicesFragment.ARG_CLASS_LIST");
        assertEquals(132, (int) ((ClassData) unpaid.get(0)).getId());
    }

    @Test
    public void fullClassCancelNotAllowedAndWaitlistMistakesShowTheirMessages() {
        // Class 332 is full so the waitlist paths can be tried on it.
        server.execute("UPDATE classes SET max_capacity = 0 WHERE id = 332");
        // Class 232 has its one place taken by another client, and its schedule allows no
        // waitlist, so neither booking nor waitlist is possible.
        server.execute("UPDATE classes SET max_capacity = 1 WHERE id = 232");
        server.execute("UPDATE class_schedules SET allow_waitlist = FALSE WHERE id = 2");
        server.execute("INSERT INTO visits(client_id, class_id, start_dt, end_dt, name) SELECT '100010', id, start_dt, end_dt, 'Power Spin' FROM classes WHERE id = 232");
        // The member is booked into 832 so that cancelling can be tried on it.
        server.execute("INSERT INTO visits(client_id, class_id, start_dt, end_dt, name) SELECT '100001', id, start_dt, end_dt, 'Power Spin' FROM classes WHERE id = 832");
        AppDriver app = launchAsJane();
        openClass(app, 232);
        // The button is hidden, not disabled, when no action is possible.
        assertEquals(View.INVISIBLE, button(app).getVisibility());
        app.current().onBackPressed();
        app.settle();
        openClass(app, 832);
        button(app).performClick();
        pressDialogButton(app, AlertDialog.BUTTON_POSITIVE);
        // The refusal is two lines: one asking the member to call the studio's number, then the
        // not-allowed message.
        assertTrue(app.screenText(), app.screenText().contains(text(app, R.string.class_cancel_not_allowed_call_us, "(415) 555-0100") + "\n" + text(app, R.string.class_cancel_not_allowed)));
        pressDialogButton(app, AlertDialog.BUTTON_POSITIVE);
        app.current().onBackPressed();
        app.settle();
        openClass(app, 332);
        // The waitlist entry is added after the screen opened, so the app learns of it only from
        // the server's reply.
        server.execute("INSERT INTO waitlist(class_id, client_id, request_dt) VALUES (332, '100001', LOCALTIMESTAMP)");
        failsWith(app, text(app, R.string.class_error_client_already_in_waitlist));
        server.execute("DELETE FROM waitlist WHERE class_id = 332");
        server.execute("UPDATE client_services SET remaining = 0 WHERE client_id = '100001'");
        button(app).performClick();
        app.settle();
        // When joining a waitlist needs a purchase, the store is told so by this flag.
        assertTrue(fragment(app, BuyServicesFragment.class).getArguments().getBoolean("BuyServicesFragment.ARG_IS_FOR_WAITLIST"));
    }

    @Test
    public void scheduleMarksTheMembersClassesRefreshesPagesOnAndMovesToAPickedDay() throws Exception {
        AppDriver app = launchAsJane();
        ListView week = fragment(app, ScheduleClasses.class).getListView();
        for (int i = 0; i < week.getCount(); i++) {
            // Identity comparison works because `scheduled` returns the very object held by the
            // adapter.
            if (week.getAdapter().getItem(i) == scheduled(app, 331)) {
                // A waitlisted row shows the member's place in line, here first.
                assertEquals("#1", ((TextView) week.getAdapter().getView(i, null, week).findViewById(R.id.user_status_icon)).getText().toString());
            }
        }
        assertEquals(ClassData.ClassRowState.Reserved, scheduled(app, eveningFlowSoon()).getClassState());
        assertEquals(ClassData.ClassRowState.Waitlisted, scheduled(app, 331).getClassState());
        // A visit added on the server shows up in the app only after the refresh below.
        server.execute("INSERT INTO visits(client_id, class_id, start_dt, end_dt, name) SELECT '100001', id, start_dt, end_dt, 'Vinyasa Yoga' FROM classes WHERE id = 135");
        // A pull ends in the refresh listener once the layout's spinner animation has been drawn; Robolectric draws nothing.
        Field pulled = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pulled.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pulled.get(app.current().findViewById(R.id.swipe_container))).onRefresh();
        app.settle();
        assertEquals(ClassData.ClassRowState.Reserved, scheduled(app, 135).getClassState());
        // Selecting a row eight from the end scrolls near the bottom. The test then expects class
        // 143 (schedule 1, thirteen days out) to be listed.
        week.setSelection(week.getCount() - 8);
        app.settle();
        scheduled(app, 143);
        // The calendar button opens the date picker, and day 10 is picked in it.
        app.current().findViewById(R.id.schedule_calendar).performClick();
        pick(app, 10);
        ListView list = fragment(app, ScheduleClasses.class).getListView();
        // The list now starts at the picked day, whose heading is formatted as "EEEE / MMMM dd" in
        // the default locale.
        assertEquals(new SimpleDateFormat("EEEE / MMMM dd").format(day(10).getTime()), ((TextView) list.getAdapter().getView(0, null, list).findViewById(android.R.id.text1)).getText().toString());
        scheduled(app, 140);
    }

    @Test
    public void shareCopiesAndSendsTheClassAndSignUpAsksAGuestToLogIn() {
        // This session is not logged in, so signing up must lead to the login screen.
        AppDriver app = launchOneStudio();
        openClass(app, 132);
        app.current().findViewById(R.id.schedule_share).performClick();
        // Sharing starts a send activity carrying the class text.
        Intent share = shadowOf(app.current()).getNextStartedActivity();
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("I'm going to Vinyasa Yoga (60 min)"));
        // The same text is copied to the clipboard, and a toast confirms the copy.
        assertEquals(text, ((ClipboardManager) app.current().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(text(app, R.string.share_text_copied_to_clipboard), ShadowToast.getTextOfLatestToast());
        button(app).performClick();
        app.settle();
        assertTrue(app.current() instanceof LoginActivity);
    }

    @Test
    public void classWithoutMobileSignUpIsAddedToTheCalendar() {
        // With mobile sign-up off, the class button offers only to add the class to the calendar.
        server.execute("UPDATE gym_settings SET allow_mobile_signup = 0");
        Robolectric.buildContentProvider(DeviceCalendar.class).create(CalendarContract.AUTHORITY);
        AppDriver app = launchAsJane();
        openClass(app, 132);
        assertEquals(text(app, R.string.class_add_to_calendar), button(app).getText().toString());
        button(app).performClick();
        assertTrue(app.screenText(), app.screenText().contains(text(app, R.string.calendar_events_added)));
        assertEquals("Vinyasa Yoga", DeviceCalendar.events.get(0).getAsString(CalendarContract.Events.TITLE));
    }

    @Test
    public void instructorOpensWithNamePhotoAndBiography() {
        AppDriver app = launchAsJane();
        openClass(app, 132);
        app.current().findViewById(R.id.instructor_pic).performClick();
        app.settle();
        ImageView photo = fragment(app, ScheduleStaffInfoFragment.class).getView().findViewById(R.id.instructor_pic);
        // The instructor's name and biography are read only after the picture's color filter has
        // been cleared.
        app.waitFor(() -> photo.getColorFilter() == null);
        assertTrue(app.screenText(), app.screenText().contains("Alice Moreno\nAlice teaches vinyasa and trains clients one to one."));
    }

    private static Calendar day(int fromToday) {
        Calendar day = Calendar.getInstance();
        // Calendar.add rolls over month and year, so any offset gives a valid date.
        day.add(Calendar.DAY_OF_YEAR, fromToday);
        return day;
    }

    /** Opens the recurring sign-up of a class: its rows are every, days, start, end and count. */
    private static ListView openSeries(AppDriver app, int classId) {
        openClass(app, classId);
        // The multiple-booking button opens the recurring form for the open class.
        app.current().findViewById(R.id.book_multiple).performClick();
        app.settle();
        return app.current().findViewById(R.id.class_reservation_list);
    }

    /** Picks a day in the calendar dialog on top. */
    private static void pick(AppDriver app, int fromToday) {
        Calendar day = day(fromToday);
        ((CalendarDatePickerDialog) AppDriver.shownDialog()).getCalendarView().setDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        pressDialogButton(app, AlertDialog.BUTTON_POSITIVE);
    }

    private static void pickDate(AppDriver app, ListView rows, int row, int fromToday) {
        // Clicking a start or end row opens the date dialog on top.
        rows.performItemClick(null, row, row);
        app.settle();
        pick(app, fromToday);
    }

    /** Ticks the weekday of the given day in the days dialog. */
    private static void pickWeekday(AppDriver app, ListView rows, int fromToday) {
        // Row 1 is the days row. Each matching item is clicked, which toggles it, so a weekday
        // already ticked would be unticked.
        rows.performItemClick(null, 1, 1);
        app.settle();
        ListView days = ((AlertDialog) AppDriver.shownDialog()).getListView();
        for (int i = 0; i < days.getCount(); i++) {
            // Items are compared with %ta, the abbreviated weekday name in the default locale.
            if (days.getAdapter().getItem(i).equals(String.format("%ta", day(fromToday)))) days.performItemClick(null, i, i);
        }
        pressDialogButton(app, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void memberBooksASeriesOnTwoDaysEveryOtherWeek() {
        AppDriver app = launchAsJane();
        ListView rows = openSeries(app, 132);
        rows.performItemClick(null, 0, 0);
        app.settle();
        Dialog every = AppDriver.shownDialog();
        ((WheelView) every.findViewById(R.id.wheel2)).setCurrentItem(1);
        every.findViewById(R.id.ok).performClick();
        pickWeekday(app, rows, 4);
        pickDate(app, rows, 3, 16);
        // The count row (row 4) shows the three classes the choices produce.
        assertEquals("3", ((ReservationCellInfo) rows.getAdapter().getItem(4)).getText());
        // The app goes to the background and comes back: the schedule reloads, the picked days stay.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(app.current());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(app.current());
        app.settle();
        app.current().findViewById(R.id.class_reservation_recurring).performClick();
        app.settle();
        assertTrue(app.screenText(), app.screenText().contains(text(app, R.string.booking_summary)));
        // The summary is accepted and the next dialog is declined; the detail screen must still be
        // resumed afterwards.
        pressDialogButton(app, AlertDialog.BUTTON_POSITIVE);
        pressDialogButton(app, AlertDialog.BUTTON_NEGATIVE);
        fragment(app, ScheduleClassDetail.class);
        assertEquals(3, number("SELECT COUNT(*) FROM visits WHERE client_id = '100001' AND class_id IN (132, 134, 146)"));
    }

    @Test
    public void seriesRefusesAnEarlierStartOrEndAndListsWhatItCouldNotBook() {
        AppDriver app = launchAsJane();
        ListView rows = openSeries(app, 132);
        // Day 1 falls before class 132 on day 2, so the start is refused.
        pickDate(app, rows, 2, 1);
        assertTrue(app.screenText(), app.screenText().contains(text(app, R.string.class_signup_date_start_before_class)));
        pressDialogButton(app, AlertDialog.BUTTON_POSITIVE);
        pickDate(app, rows, 3, 2);
        // No dialog means the end date of day 2 was accepted.
        assertNull(app.screenText(), AppDriver.shownDialog());
        pickDate(app, rows, 2, 4);
        pickDate(app, rows, 3, 3);
        // An end on day 3 before a start on day 4 is refused.
        assertTrue(app.screenText(), app.screenText().contains(text(app, R.string.class_signup_date_end_before_start)));
        pressDialogButton(app, AlertDialog.BUTTON_POSITIVE);
        pickDate(app, rows, 2, 2);
        assertNull(app.screenText(), AppDriver.shownDialog());
        pickWeekday(app, rows, 3);
        pickDate(app, rows, 3, 3);
        app.current().findViewById(R.id.class_reservation_recurring).performClick();
        app.settle();
        // The summary is the first child of the dialog's custom view; group 1 lists the classes
        // that could not be booked.
        ExpandableListView summary = (ExpandableListView) ((ViewGroup) AppDriver.shownDialog().findViewById(android.R.id.custom)).getChildAt(0);
        summary.expandGroup(1);
        app.settle();
        // Class 133, schedule 1 three days out, is reported with its id as cancelled.
        assertTrue(app.screenText(), app.screenText().contains("ClassID: 133 - Class has been cancelled."));
        pressDialogButton(app, AlertDialog.BUTTON_POSITIVE);
        fragment(app, ScheduleClassDetail.class);
    }

    /** The device calendar: one writable calendar that keeps the events written to it. */
    public static class DeviceCalendar extends ContentProvider {
        /**
         * Static so the test can read what the app wrote through its own provider instance;
         * onCreate empties it.
         */
        static final List<ContentValues> events = new ArrayList<>();

        @Override public boolean onCreate() { events.clear(); return true; }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // Any query returns a single calendar with _ID 1, so the app always finds a calendar
            // to write to.
            MatrixCursor calendars = new MatrixCursor(new String[] {CalendarContract.Calendars._ID});
            calendars.addRow(new Object[] {1L});
            return calendars;
        }
        /**
         * The given uri is returned unchanged rather than a new row uri.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { events.add(values); return uri; }
        @Override public int delete(Uri uri, String where, String[] args) {
            int before = events.size();
            // The where text is ignored: an event is removed when its title equals args[0] and its
            // start, read as a string, equals args[1]. The number removed is returned.
            events.removeIf(e -> e.getAsString(CalendarContract.Events.TITLE).equals(args[0]) && e.getAsString(CalendarContract.Events.DTSTART).equals(args[1]));
            return before - events.size();
        }
        /**
         * Updates change nothing and report no rows.
         */
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
        @Override public String getType(Uri uri) { return null; }
    }
}
