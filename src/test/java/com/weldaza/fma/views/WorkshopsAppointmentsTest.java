/*
 * Drives the workshop and appointment screens for a member logged in through the drawer. Tests
 * assert both screen text and the appointment, visit and class rows the stub server stores. The
 * helpers find list rows by rendered text or by schedule-item fields, read one staff member's free
 * times as hour ranges, open option dialogs, and pass through the store when a booking has no
 * payment. Many tests change server rows between steps to force conflicts, errors or a free
 * purchase, and several rely on times computed from today in the system zone.
 */
package com.weldaza.fma.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.weldaza.fma.AppDriver;
import com.weldaza.fma.AppTestBase;
import com.weldaza.fma.R;
import com.weldaza.fma.model.ScheduleItem;
import com.weldaza.fma.views.fragments.BuyServicesFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import kankan.wheel.widget.WheelView;

/** Workshops (list, detail, enrolment) and appointments (types, free times, book, cancel). */
public class WorkshopsAppointmentsTest extends AppTestBase {

    /** One studio, Jane logged in from the drawer's Log in, back on the main screen. */
    private static AppDriver loggedIn() {
        AppDriver app = launchOneStudio();
        tapDrawerRow(app, app.current().getString(R.string.menu_login));
        logIn(app, "jane", "secret1");
        assertTrue(app.screenText(), app.current() instanceof MainNavigationActivity);
        return app;
    }

    /** Taps the first row of the screen's list whose texts contain this text. */
    private static void tap(AppDriver app, String text) {
        ListView list = app.current().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is rendered afresh through the adapter rather than read from the list's
            // children, so rows off screen are found too; the click passes the adapter's real item
            // id.
            if (AppDriver.textOf(list.getAdapter().getView(i, null, list)).contains(text)) {
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
                app.settle();
                return;
            }
        }
        // The failure message carries the screen's text, showing which rows were there.
        throw new AssertionError("no row " + text + "\n" + app.screenText());
    }

    /** Alice's free times, as hours, on the day this many days ahead; taps the one starting at openHour. */
    private static String aliceFreeTimes(AppDriver app, int days, int openHour) {
        ListView list = app.current().findViewById(android.R.id.list);
        StringBuilder hours = new StringBuilder();
        int open = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Headers and other non-schedule rows are skipped, and only the staff member with id
            // 100000501 counts.
            if (!(item instanceof ScheduleItem) || ((ScheduleItem) item).getStaff().getId() != 100000501L) continue;
            LocalDateTime start = local(((ScheduleItem) item).getStartDateTime());
            // The day offset is measured from today's date in the system zone, so offset 0 is
            // today.
            if (!start.toLocalDate().equals(LocalDate.now().plusDays(days))) continue;
            // Each slot becomes "start-end" in whole hours, so a free 9:00 to 17:00 reads "9-17",
            // and two slots around a taken hour read "9-10 11-17".
            hours.append(start.getHour()).append('-').append(local(((ScheduleItem) item).getEndDateTime()).getHour()).append(' ');
            // An openHour of -1 matches no hour, which is how callers read the times without
            // tapping one.
            if (start.getHour() == openHour) open = i;
        }
        if (open >= 0) {
            list.performItemClick(null, open, open);
            app.settle();
        }
        return hours.toString().trim();
    }

    /** The activity whose window a dialog shows over. */
    private static Context activityOf(Dialog dialog) {
        // A dialog's context may wrap the activity, so base contexts are followed until an
        // Activity turns up.
        Context context = dialog.getContext();
        while (!(context instanceof Activity)) context = ((ContextWrapper) context).getBaseContext();
        return context;
    }

    /** Presses the screen's book button, which has no payment yet, buys the service in the store and closes its receipt. */
    private static void payInStore(AppDriver app, int bookButton, String service) {
        app.current().findViewById(bookButton).performClick();
        app.settle();
        tap(app, service);
        app.current().findViewById(R.id.getclasses_checkout).performClick();
        app.settle();
        app.current().findViewById(R.id.checkout_button).performClick();
        app.settle();
        AppDriver.shownDialog().dismiss();
        app.settle();
    }

    private static LocalDateTime local(Date date) {
        // Converts to local time in the system zone so hours and dates match what the screen
        // shows.
        return LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
    }

    /** The fragment on screen; the dialog fragment when one is open. */
    private static Fragment shown(AppDriver app) {
        Fragment shown = null;
        for (Fragment f : ((MainNavigationActivity) app.current()).getSupportFragmentManager().getFragments()) {
            // Later resumed fragments replace earlier ones until a DialogFragment is taken; after
            // that the condition is false and the dialog fragment is kept, so an open dialog wins
            // over the screen beneath it.
            if (f != null && f.isResumed() && !(shown instanceof DialogFragment)) shown = f;
        }
        return shown;
    }

    /** Taps a row of the appointment's options (1 start time, 3 notes) and returns the dialog it opens. */
    private static View option(AppDriver app, int row) {
        ListView options = app.current().findViewById(android.R.id.list);
        options.performItemClick(null, row, row);
        app.settle();
        // The returned view belongs to the dialog fragment the row opened, as found by shown.
        return shown(app).getView();
    }

    @Test
    public void memberBooksAnAppointmentAtAFreeTimeAndSeesItTaken() {
        LocalDateTime ten = LocalDate.now().plusDays(1).atTime(10, 0);
        // Treatment Room 1 is taken by a massage then, so the booking gets Treatment Room 2.
        server.execute("INSERT INTO appointments(client_id, staff_id, session_type_id, resource_id, location_id, start_dt, end_dt, status)"
                + " VALUES ('100010', 100000504, 41, 3, 1, ?, ?, 'Booked')", ten, ten.plusHours(1));
        AppDriver app = loggedIn();
        tapDrawerRow(app, "Appointments");
        String screen = app.screenText();
        assertTrue(screen, screen.contains("PERSONAL TRAINING") && screen.contains("Personal Training 30 min")
                && screen.contains("Massage 60 min") && !screen.contains("Massage 90 min"));
        tap(app, "Personal Training 60 min");
        // Tomorrow's slot reads 9-17, and the tap on the 9 o'clock slot opens the booking screen.
        assertEquals("9-17", aliceFreeTimes(app, 1, 9));
        // Row 1 opens the start-time wheel; item 4 gives the 10:00 AM start asserted below.
        View wheel = option(app, 1);
        ((WheelView) wheel.findViewById(R.id.wheel)).setCurrentItem(4);
        wheel.findViewById(R.id.ok).performClick();
        View notes = option(app, 3);
        ((EditText) notes.findViewById(R.id.editor)).setText("Knee");
        notes.findViewById(R.id.ok).performClick();
        app.settle();
        screen = app.screenText();
        // A one-hour session starting at 10:00 AM ends at 11:00 AM.
        assertTrue(screen, screen.contains("Start time\n10:00 AM") && screen.contains("End time\n11:00 AM") && screen.contains("Knee"));
        app.current().findViewById(R.id.appointment_button).performClick();
        app.settle();
        assertTrue(app.screenText(), app.screenText().contains("Your Personal Training 60 min appointment is booked."));
        AppDriver.shownDialog().dismiss();
        app.settle();
        // Appointment 7501 is excluded, so exactly the new booking is expected, with its notes and
        // resource 4, the room left free by the other client's booking.
        assertEquals("[{start_dt=" + ten + ", notes=Knee, resource_id=4}]",
                server.select("SELECT start_dt, notes, resource_id FROM appointments WHERE client_id = '100001' AND id <> 7501").toString());
        app.current().onBackPressed();
        app.settle();
        tap(app, "Personal Training 60 min");
        // After booking, the hour 10-11 is cut out of tomorrow's slot, leaving two ranges.
        assertEquals("9-10 11-17", aliceFreeTimes(app, 1, -1));
        tapDrawerRow(app, app.current().getString(R.string.menu_my_appointments));
        // The member's appointments now list two rows.
        assertEquals(app.screenText(), 2, ((ListView) app.current().findViewById(android.R.id.list)).getCount());
    }

    @Test
    public void freeTimesComeInWindowsOfTheStudiosDaysAheadAsTheListScrolls() {
        // Two days ahead makes each free-times request cover a window of two days.
        server.execute("UPDATE gym_settings SET appointments_days_ahead = 2 WHERE gym_id = 1");
        AppDriver app = loggedIn();
        tapDrawerRow(app, "Appointments");
        tap(app, "Personal Training 60 min");
        ListView list = app.current().findViewById(android.R.id.list);
        // Selecting the last row is what makes the list ask for the next window.
        list.setSelection(list.getCount() - 1);
        app.settle();
        // Days 0-1 come in the first window and days 2-3 in the next, each day once.
        assertEquals("9-17", aliceFreeTimes(app, 1, -1));
        assertEquals("9-10 11-17", aliceFreeTimes(app, 2, -1));

        // The next window fails once on the server; the scroll after it asks for that window again.
        server.execute("UPDATE staff_availability SET days = NULL WHERE id = 1");
        list.setSelection(list.getCount() - 2);
        app.settle();
        assertTrue(app.screenText(), app.screenText().contains(app.current().getString(R.string.dialog_error_title)));
        AppDriver.shownDialog().dismiss();
        server.execute("UPDATE staff_availability SET days = '1111111' WHERE id = 1");
        // Scrolling to the top and back asks again for the window that failed, so day 4 appears.
        list.setSelection(0);
        app.settle();
        list.setSelection(list.getCount() - 2);
        app.settle();
        assertEquals("9-17", aliceFreeTimes(app, 4, -1));

        // The member leaves for the first free time while the next window is on its way (the stub,
        // held here, answers later); back on the list, that window comes.
        int last = 4;
        while (!aliceFreeTimes(app, last + 1, -1).isEmpty()) last++;
        // Only the main looper is idled inside the block, so the tap on row 1 happens while the
        // window's request is still unanswered.
        synchronized (server) {
            list.setSelection(list.getCount() - 2);
            shadowOf(Looper.getMainLooper()).idle();
            list.performItemClick(null, 1, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
        app.settle();
        app.current().onBackPressed();
        app.settle();
        // Back on the list, the first day's slot is still there, and the window past the last
        // loaded day has been added.
        assertEquals("9-17", aliceFreeTimes(app, 1, -1));
        assertEquals("9-17", aliceFreeTimes(app, last + 1, -1));
    }

    @Test
    public void freeTimesComeInWindowsOfSevenDaysWhenTheStudioSetsNone() {
        // With no days-ahead setting, windows are seven days wide, so day 7 is outside the first
        // window and appears only after scrolling.
        server.execute("UPDATE gym_settings SET appointments_days_ahead = NULL WHERE gym_id = 1");
        AppDriver app = loggedIn();
        tapDrawerRow(app, "Appointments");
        tap(app, "Personal Training 60 min");
        assertEquals("", aliceFreeTimes(app, 7, -1));
        ListView list = app.current().findViewById(android.R.id.list);
        list.setSelection(list.getCount() - 2);
        app.settle();
        assertEquals("9-17", aliceFreeTimes(app, 7, -1));
    }

    @Test
    public void bookingErrorsShowTheirMessagesAndNoPaymentOpensTheStore() {
        LocalDateTime nine = LocalDate.now().plusDays(1).atTime(9, 0);
        AppDriver app = loggedIn();
        tapDrawerRow(app, "Appointments");
        tap(app, "Personal Training 60 min");
        // Taps tomorrow's 9 o'clock slot, opening its booking screen.
        aliceFreeTimes(app, 1, 9);
        View book = app.current().findViewById(R.id.appointment_button);

        // A visit for the member at the same time makes the server reject the booking with its own
        // message, shown after the app's prefix.
        server.execute("INSERT INTO visits(client_id, class_id, start_dt, end_dt, name) VALUES ('100001', 0, ?, ?, 'Yin Yoga')",
                nine, nine.plusHours(1));
        book.performClick();
        app.settle();
        assertTrue(app.screenText(), app.screenText().contains(
                "The Personal Training 60 min appointment could not be booked: Client is already booked at this time"));
        AppDriver.shownDialog().dismiss();
        // class_id 0 marks just the visit inserted above.
        server.execute("DELETE FROM visits WHERE class_id = 0");

        // Another client booking the same staff member and session type at 9:00 makes the chosen
        // time unavailable.
        server.execute("INSERT INTO appointments(client_id, staff_id, session_type_id, location_id, start_dt, end_dt, status)"
                + " VALUES ('100010', 100000501, 31, 1, ?, ?, 'Booked')", nine, nine.plusHours(1));
        book.performClick();
        app.settle();
        assertTrue(app.screenText(), app.screenText().contains(app.current().getString(R.string.appointment_invalid_time)));
        AppDriver.shownDialog().dismiss();
        server.execute("DELETE FROM appointments WHERE client_id = '100010'");

        // With nothing remaining on service 4002, booking opens the store instead of showing an
        // error.
        server.execute("UPDATE client_services SET remaining = 0 WHERE id = 4002");
        book.performClick();
        app.settle();
        assertTrue(app.screenText(), shown(app) instanceof BuyServicesFragment);
    }

    @Test
    public void withNoStartTimesBackTheScheduledStartIsBooked() {
        AppDriver app = loggedIn();
        tapDrawerRow(app, "Appointments");
        tap(app, "Personal Training 60 min");
        // The list is already loaded, so the slot is tapped while the server has no availability
        // for the session type; the booking screen gets no start times and keeps the scheduled
        // start.
        server.execute("UPDATE staff_availability SET session_type_id = 0 WHERE session_type_id = 31");
        aliceFreeTimes(app, 1, 9);
        // Availability returns before booking, so the server accepts the 9:00 start.
        server.execute("UPDATE staff_availability SET session_type_id = 31 WHERE id IN (1, 3, 5)");
        app.current().findViewById(R.id.appointment_button).performClick();
        app.settle();
        assertTrue(app.screenText(), app.screenText().contains("Your Personal Training 60 min appointment is booked."));
        assertEquals("[{start_dt=" + LocalDate.now().plusDays(1).atTime(9, 0) + "}]",
                server.select("SELECT start_dt FROM appointments WHERE client_id = '100001' AND id <> 7501").toString());
    }

    @Test
    public void appointmentPaidForInTheStoreIsBookedOnce() {
        // Nothing remaining on the member's service and a zero price make the store purchase free,
        // so checkout goes through.
        server.execute("UPDATE client_services SET remaining = 0 WHERE id = 4002");
        server.execute("UPDATE services SET price = 0, online_price = 0 WHERE id = 1005");
        AppDriver app = loggedIn();
        tapDrawerRow(app, "Appointments");
        tap(app, "Personal Training 60 min");
        aliceFreeTimes(app, 1, 9);
        // The trailing newline matches a row whose line ends right after the name, not longer
        // names that start the same way.
        payInStore(app, R.id.appointment_button, "Personal Training 60\n");
        assertTrue(app.screenText(), app.screenText().contains("Your Personal Training 60 min appointment is booked."));
        // Coming back to the screen books nothing again.
        app.leaveAndReturn();
        // Booking the same slot again would show the invalid-time message, so its absence proves
        // the purchase booked once.
        assertFalse(app.screenText(), app.screenText().contains(app.current().getString(R.string.appointment_invalid_time)));
    }

    @Test
    public void cancellingInsideTheLateCancelWindowAsksAndLateCancels() {
        // Moves appointment 7501 and its visit to three hours from now, inside the late-cancel
        // window.
        String soon = " SET start_dt = DATEADD(HOUR, 3, LOCALTIMESTAMP), end_dt = DATEADD(HOUR, 4, LOCALTIMESTAMP)";
        server.execute("UPDATE appointments" + soon + " WHERE id = 7501");
        server.execute("UPDATE visits" + soon + " WHERE appointment_id = 7501");
        AppDriver app = loggedIn();
        tapDrawerRow(app, app.current().getString(R.string.menu_my_appointments));
        tap(app, "Personal Training 60 min");
        app.current().findViewById(R.id.appointment_button).performClick();
        // Confirms the cancellation; the late warning that follows asks again.
        pressDialogButton(app, DialogInterface.BUTTON_POSITIVE);
        assertTrue(app.screenText(), app.screenText().contains("It is too late to cancel your Personal Training 60 min appointment"));
        pressDialogButton(app, DialogInterface.BUTTON_POSITIVE);
        assertTrue(app.screenText(), app.screenText().contains("Your appointment has been cancelled."));
        // Stored as a late cancellation rather than a plain one.
        assertEquals("LateCancelled", server.select("SELECT status FROM appointments WHERE id = 7501").get(0).get("status"));
    }

    @Test
    public void memberEnrolsInAWorkshop() {
        AppDriver app = loggedIn();
        tapDrawerRow(app, "Workshops");
        String screen = app.screenText();
        assertTrue(screen, screen.contains("Intro to Handstands") && screen.contains("Meditation Series"));
        tap(app, "Intro to Handstands");
        app.current().findViewById(R.id.schedule_share).performClick();
        Intent share = shadowOf(app.current()).getNextStartedActivity();
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The share text starts with the workshop name and its length in minutes.
        assertTrue(text, text.startsWith("Intro to Handstands - 120 min\n"));
        app.current().findViewById(R.id.class_button).performClick();
        app.settle();
        assertTrue(app.screenText(), app.screenText().contains("You are now enrolled in Intro to Handstands"));
        pressDialogButton(app, DialogInterface.BUTTON_NEGATIVE);
        // Equal counts mean the member got a visit for every class of schedule 5, the whole
        // workshop.
        assertEquals(server.select("SELECT COUNT(*) n FROM classes WHERE class_schedule_id = 5").toString(),
                server.select("SELECT COUNT(*) n FROM visits v JOIN classes c ON c.id = v.class_id"
                + " WHERE v.client_id = '100001' AND c.class_schedule_id = 5").toString());
    }

    @Test
    public void workshopPaidForInTheStoreIsEnrolledOnce() {
        server.execute("UPDATE client_services SET remaining = 0 WHERE id = 4006");
        // A zero price on the workshop pass makes the store purchase free.
        server.execute("UPDATE services SET price = 0, online_price = 0 WHERE id = 1004");
        AppDriver app = loggedIn();
        tapDrawerRow(app, "Workshops");
        tap(app, "Intro to Handstands");
        payInStore(app, R.id.class_button, "Workshop Pass\n");
        assertTrue(app.screenText(), app.screenText().contains("You are now enrolled in Intro to Handstands"));
        // Coming back to the screen enrols nothing again.
        app.leaveAndReturn();
        // A repeated enrolment would fail as already booked; no failure text means it ran once.
        assertFalse(app.screenText(), app.screenText().contains("The sign-up failed"));
    }

    @Test
    public void aTurnedScheduleShowsItsDialogsOverTheNewScreen() {
        AppDriver app = loggedIn();
        app.current().findViewById(R.id.schedule_calendar).performClick();
        app.settle();
        AppDriver.shownDialog().dismiss();
        // Rotation recreates the activity, and the calendar dialog must then attach to the new
        // one.
        app.rotate();
        app.current().findViewById(R.id.schedule_calendar).performClick();
        app.settle();
        // The dialog belongs to the recreated activity, not the one torn down.
        assertSame(app.current(), activityOf(AppDriver.shownDialog()));
        pressDialogButton(app, DialogInterface.BUTTON_POSITIVE);
        // The list's progress dialog for the picked date.
        assertSame(app.current(), activityOf(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void startedWorkshopEnrolsFromNowOnceAndFullOnesAreHidden() {
        // With no capacity on schedule 5's classes, that workshop is left out of the list.
        server.execute("UPDATE classes SET max_capacity = 0 WHERE class_schedule_id = 5");
        AppDriver app = loggedIn();
        tapDrawerRow(app, "Workshops");
        assertFalse(app.screenText(), app.screenText().contains("Intro to Handstands"));
        tap(app, "Meditation Series");
        app.current().findViewById(R.id.class_button).performClick();
        app.settle();
        pressDialogButton(app, DialogInterface.BUTTON_NEGATIVE);
        // Only classes still to come are counted, since a workshop already under way enrols the
        // member from now on.
        assertEquals(server.select("SELECT COUNT(*) n FROM classes WHERE class_schedule_id = 6 AND start_dt > LOCALTIMESTAMP").toString(),
                server.select("SELECT COUNT(*) n FROM visits v JOIN classes c ON c.id = v.class_id"
                + " WHERE v.client_id = '100001' AND c.class_schedule_id = 6").toString());
        tap(app, "Meditation Series");
        app.current().findViewById(R.id.class_button).performClick();
        app.settle();
        // The second enrolment clashes with the visits just made.
        assertTrue(app.screenText(), app.screenText().contains("The sign-up failed: Client is already booked at this time"));
    }
}
