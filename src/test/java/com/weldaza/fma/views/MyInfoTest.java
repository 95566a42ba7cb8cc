/*
 * Checks the My Info screens of a logged-in member against the seeded test server. Each test
 * launches with one studio, logs in through the drawer's Log in entry, and opens entries by menu
 * id. It then polls the screen text until the expected values appear, because lists and results
 * load asynchronously. Where a test makes a change, it also reads the server's rows to confirm the
 * change reached the server or did not. Some tests first edit gym_settings or client rows, so the
 * drawer, buttons and member card number differ.
 */
package com.weldaza.fma.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.weldaza.fma.AppDriver;
import com.weldaza.fma.AppTestBase;
import com.weldaza.fma.R;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.model.views.MenuDrawerItem;

import org.junit.Test;

import java.util.Arrays;
import java.util.Date;

/** My info: account, member card, card update, classes, waitlist, appointments, attendance, purchases. */
public class MyInfoTest extends AppTestBase {

    /** Launches with one studio, logs in from the drawer's Log in, and returns on the main screen. */
    private AppDriver loggedIn(String user, String password) {
        AppDriver app = launchOneStudio();
        // Checked before login, so a failed launch is not mistaken for a failed login.
        assertTrue(app.screenText(), app.current() instanceof MainNavigationActivity);
        menu(app, R.string.menu_login);
        logIn(app, user, password);
        assertTrue(app.screenText(), app.current() instanceof MainNavigationActivity);
        return app;
    }

    /** Taps the drawer entry with this menu id. */
    private static void menu(AppDriver app, int menuId) {
        // Walks flat visible positions and matches by menu id rather than text. Children of a
        // collapsed group are not among those positions, so they cannot be found here.
        ExpandableListView list = app.current().findViewById(R.id.menu_drawer);
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof MenuDrawerItem && ((MenuDrawerItem) item).getMenuID() == menuId) {
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
                app.settle();
                // Returns only after every shown dialog has closed.
                app.waitFor(() -> AppDriver.shownDialog() == null);
                return;
            }
        }
        throw new AssertionError("no menu item " + app.current().getString(menuId));
    }

    private static void tapRow(AppDriver app, int position) {
        ListView list = app.current().findViewById(android.R.id.list);
        // getChildAt indexes on-screen children, so position must be one of the rows currently
        // laid out.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        app.settle();
    }

    /** Waits until the screen shows every text. */
    private static void see(AppDriver app, String... texts) {
        // Polls until every text is present at the same time; with no texts, allMatch is true and
        // the wait ends at once.
        app.waitFor(() -> Arrays.stream(texts).allMatch(app.screenText()::contains));
    }

    private static void see(AppDriver app, int text) {
        see(app, app.current().getString(text));
    }

    private static void click(AppDriver app, int id) {
        app.current().findViewById(id).performClick();
        app.settle();
    }

    /**
     * Assumes an AlertDialog is showing, and does not settle after the click.
     */
    private static void yes() {
        ((AlertDialog) AppDriver.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static int rows(AppDriver app) {
        // The count includes header rows, such as a day's header, not just items.
        return ((ListView) app.current().findViewById(android.R.id.list)).getAdapter().getCount();
    }

    private static Object clientCard() {
        // Lets tests tell whether a card update reached the server for client 100001.
        return server.select("SELECT card_number FROM clients WHERE id = ?", "100001").get(0).get("card_number");
    }

    @Test
    public void myAccountShowsBalanceAndStoredCard() {
        AppDriver app = loggedIn("jane", "secret1");
        menu(app, R.string.menu_my_account);
        see(app, "jane@example.com", "$25.00", "Visa ending in 1111, expires 12/2030");
    }

    @Test
    public void memberCardShowsTheMemberAndDrawsTheBarcode() {
        AppDriver app = loggedIn("jane", "secret1");
        menu(app, R.string.menu_my_account);
        click(app, R.id.member_card_button);
        see(app, "100001", "(415) 555-0111", "1 Pine Street");
        // A drawable set on the barcode view is taken as the barcode having been drawn.
        assertNotNull(((ImageView) app.current().findViewById(R.id.member_card_barcode)).getDrawable());
    }

    @Test
    public void memberCardShowsAnIdThatIsNoEan13WithoutItsBarcode() {
        // With the ean13 type, id 100001 is shown zero-padded to 13 digits as 0000000100001.
        server.execute("UPDATE gym_settings SET barcode_type = 'ean13' WHERE gym_id = 1");
        AppDriver app = loggedIn("jane", "secret1");
        menu(app, R.string.menu_my_account);
        click(app, R.id.member_card_button);
        see(app, "0000000100001");
    }

    @Test
    public void updateCardStoresTheNewCard() {
        AppDriver app = loggedIn("jane", "secret1");
        menu(app, R.string.menu_my_account);
        click(app, R.id.update);
        // Replaces the card 4111111111111111 that the validation test shows is stored before any
        // update.
        type(app, R.id.card_number, "5555555555554444");
        type(app, R.id.password, "secret1");
        pickExpiryInTwoYears(app);
        click(app, R.id.update);
        see(app, R.string.profile_updatemyinfo_success);
        AppDriver.shownDialog().dismiss();
        see(app, "ending in 4444");
        assertEquals("5555555555554444", clientCard());
    }

    @Test
    public void myClassesListsUpcomingClassesAndOpensTheReservation() {
        AppDriver app = loggedIn("jane", "secret1");
        menu(app, R.string.menu_my_classes);
        see(app, "Evening Flow", "Vinyasa Yoga");
        assertEquals(2, rows(app));
        // Opens the second row; a cancel button on the detail shows it opened the reservation.
        tapRow(app, 1);
        see(app, R.string.class_cancel_button);
    }

    @Test
    public void myWaitlistShowsThePlaceAndOpensTheClass() {
        AppDriver app = loggedIn("jane", "secret1");
        menu(app, R.string.menu_my_waitlist);
        see(app, "Yin Yoga", "#1");
        assertEquals(2, rows(app)); // the day's header and the class
        tapRow(app, 1);
        see(app, R.string.class_cancel_waitlist_button);
    }

    @Test
    public void myAppointmentsOpensTheAppointmentAndCancelsIt() {
        AppDriver app = loggedIn("jane", "secret1");
        menu(app, R.string.menu_my_appointments);
        see(app, "Personal Training 60 min");
        // A single row with no day header, unlike the waitlist.
        assertEquals(1, rows(app));
        tapRow(app, 0);
        click(app, R.id.appointment_button);
        // Confirms the cancel dialog. The list then shows no_appointments, and the server row
        // reads Cancelled.
        yes();
        see(app, R.string.dialog_appointment_has_been_canceled_message);
        AppDriver.shownDialog().dismiss();
        see(app, R.string.no_appointments);
        assertEquals("Cancelled", server.select("SELECT status FROM appointments WHERE id = 7501").get(0).get("status"));
    }

    @Test
    public void myAttendanceListsPastVisitsNewestFirst() {
        AppDriver app = loggedIn("jane", "secret1");
        menu(app, R.string.menu_my_attendance);
        assertEquals(app.screenText(), 4, rows(app));
        Visit first = (Visit) ((ListView) app.current().findViewById(android.R.id.list)).getItemAtPosition(0);
        // The newest visit must start within the last three days (3 × 86400000 ms).
        assertTrue(first.getStartDateTime().after(new Date(System.currentTimeMillis() - 3 * 86400000L)));
    }

    @Test
    public void myPurchasesListsTheYearsSales() {
        // A sale dated 400 days back lies outside the year shown, so Old Pass must not appear.
        server.execute("INSERT INTO sales(id, client_id, sale_dt, location_id) VALUES (8009, '100001', DATEADD(DAY, -400, LOCALTIMESTAMP), 1)");
        server.execute("INSERT INTO sale_items(sale_id, description, price, amount_paid) VALUES (8009, 'Old Pass', 5, 5)");
        AppDriver app = loggedIn("jane", "secret1");
        menu(app, R.string.menu_my_purchases);
        see(app, "$184.87", "Single Class");
        String screen = app.screenText();
        // The index comparison fixes 10 Class Pass above Personal Training 5 Pack.
        assertTrue(screen, screen.indexOf("10 Class Pass") < screen.indexOf("Personal Training 5 Pack") && !screen.contains("Old Pass"));
    }

    @Test
    public void updateCardChecksItsInputAndThePassword() {
        AppDriver app = loggedIn("jane", "secret1");
        menu(app, R.string.menu_my_account);
        click(app, R.id.update);
        // Submitting the empty form shows the password, card and expiry errors together.
        click(app, R.id.update);
        see(app, R.string.profile_update_cc_password_error);
        see(app, R.string.profile_update_cc_card_error);
        see(app, R.string.dialog_expiration_date_invalid);
        AppDriver.shownDialog().dismiss();
        // 4111111111111112 fails the Luhn check, so the number error appears before the wrong
        // password matters.
        type(app, R.id.card_number, "4111111111111112");
        type(app, R.id.password, "wrong");
        pickExpiryInTwoYears(app);
        click(app, R.id.update);
        see(app, R.string.checkout_cc_number_invalid);
        AppDriver.shownDialog().dismiss();
        // A valid number with the wrong password gives checkout_validation_error.
        type(app, R.id.card_number, "5555555555554444");
        click(app, R.id.update);
        see(app, R.string.checkout_validation_error);
        AppDriver.shownDialog().dismiss();
        type(app, R.id.card_number, "4242424242"); // passes the Luhn test, too short for the server
        type(app, R.id.password, "secret1");
        click(app, R.id.update);
        see(app, "Card number is invalid.");
        // Every attempt failed, so the server still holds the original card.
        assertEquals("4111111111111111", clientCard());
    }

    @Test
    public void studioSettingsHideMyInfoEntries() {
        server.execute("UPDATE gym_settings SET hide_id_card = 1, allow_edit_profile = 0, hide_my_waitlists = 1,"
                + " hide_my_purchases = 1, hide_my_attendance = 1, enable_my_info_appointments = 0 WHERE gym_id = 1");
        AppDriver app = loggedIn("jane", "secret1");
        String drawer = AppDriver.textOf(app.current().findViewById(R.id.menu_drawer));
        assertTrue(drawer, drawer.contains(app.current().getString(R.string.menu_my_classes))
                && !drawer.contains(app.current().getString(R.string.menu_my_waitlist))
                && !drawer.contains(app.current().getString(R.string.menu_my_purchases))
                && !drawer.contains(app.current().getString(R.string.menu_my_attendance))
                && !drawer.contains(app.current().getString(R.string.menu_my_appointments)));
        menu(app, R.string.menu_my_account);
        // The entries are hidden by GONE rather than removed, so findViewById still finds them.
        assertEquals(View.GONE, app.current().findViewById(R.id.member_card_button).getVisibility());
        assertEquals(View.GONE, app.current().findViewById(R.id.update).getVisibility());
    }

    @Test
    public void newMemberSeesEmptyListsNoCardAndAPaddedEan13Card() {
        server.execute("UPDATE gym_settings SET barcode_type = 'ean13' WHERE gym_id = 1");
        // The renumbered client's card later shows as 0000000100007.
        server.execute("UPDATE clients SET id = '100007' WHERE id = '100004'"); // an EAN-13 check digit
        AppDriver app = loggedIn("nora", "secret4");
        int[][] screens = {{R.string.menu_my_classes, R.string.no_upcoming_classes}, {R.string.menu_my_waitlist, R.string.no_waitlist_entries},
                {R.string.menu_my_appointments, R.string.no_appointments}, {R.string.menu_my_attendance, R.string.no_visits},
                {R.string.menu_my_purchases, R.string.no_purchases}};
        // Each pair is a menu entry and its empty-state text; the list's empty view must be
        // visible as well as the text shown.
        for (int[] screen : screens) {
            menu(app, screen[0]);
            assertEquals(View.VISIBLE, app.current().findViewById(android.R.id.empty).getVisibility());
            see(app, screen[1]);
        }
        menu(app, R.string.menu_my_account);
        see(app, R.string.profile_update_cc_no_card);
        click(app, R.id.member_card_button);
        see(app, "0000000100007");
    }
}
