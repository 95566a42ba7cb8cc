/*
 * Drives the app's main navigation screen end to end under Robolectric, against a test server
 * database that tests alter through server before launching. The helpers read the drawer's
 * expandable adapter into a flat "group[child, ...]" string, click a row by its label, and name
 * the screen left on top: the fragment in fragment_content inside MainNavigationActivity,
 * otherwise the activity's class. Key presses and clicks are followed by looper idling and drawn
 * frames so posted work and the drawer's slide finish before assertions run. Many tests also check
 * server rows, such as active device registrations, and some edit the app's shared preferences
 * directly.
 */
package com.weldaza.fma.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CircleImageView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.facebook.Session;
import com.weldaza.fma.AppDriver;
import com.weldaza.fma.AppTestBase;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.MBOTab;
import com.weldaza.fma.model.views.MenuDrawerItem;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The main screen: drawer menu, action-bar items, settings screen, tutorial, back and menu keys. */
public class MainScreenTest extends AppTestBase {

    /**
     * The expected drawer in drawer()'s format: top-level rows separated by ", ", with a group's
     * children in brackets after its label, and an untitled row shown by its type's enum name.
     */
    private static final String JANES_MENU = "logo, user, Booking[Classes, Workshops, Appointments], My Info[My Classes, My Waitlist, "
            + "My Appointments, My Attendance, My Purchases, My Account, Rewards], Buy Services, What's Hot!, Contact, Notifications, Settings";

    /** Jane logged in on Harbor Studio Downtown before; the app starts from its launcher. */
    private static AppDriver launchAsJane() {
        return launchAs("100001", "jane", "secret1", "1");
    }

    /**
     * Every adapter row is cast to MenuDrawerItem, so any other row type throws here. The title
     * wins; the enum name is the fallback, which gives untitled rows a stable label that tap() can
     * match too.
     */
    private static String label(Object row) {
        MenuDrawerItem item = (MenuDrawerItem) row;
        return item.getTitle() != null ? item.getTitle() : item.getType().name();
    }

    /**
     * Reads the adapter rather than the visible list, so children of collapsed groups are still
     * listed. A group with children renders as label[child, child], e.g. Booking[Classes,
     * Workshops, Appointments]; a group without children shows its label alone.
     */
    private static String drawer(AppDriver app) {
        ExpandableListAdapter a = ((ExpandableListView) app.current().findViewById(R.id.menu_drawer)).getExpandableListAdapter();
        List<String> groups = new ArrayList<String>();
        for (int g = 0; g < a.getGroupCount(); g++) {
            List<String> children = new ArrayList<String>();
            for (int c = 0; c < a.getChildrenCount(g); c++) children.add(label(a.getChild(g, c)));
            groups.add(label(a.getGroup(g)) + (children.isEmpty() ? "" : children.toString()));
        }
        return String.join(", ", groups);
    }

    /** Taps the drawer row with this label and names the screen it leaves on top. */
    private static String tap(AppDriver app, String row) {
        // Groups are searched in order, and a group's own label is checked before its children, so
        // a label that occurs twice always resolves to its first occurrence.
        ExpandableListView list = app.current().findViewById(R.id.menu_drawer);
        ExpandableListAdapter a = list.getExpandableListAdapter();
        for (int g = 0; g < a.getGroupCount(); g++) {
            // packed stays null when the group label differs; the child loop below runs only while
            // nothing has matched yet.
            Long packed = row.equals(label(a.getGroup(g))) ? ExpandableListView.getPackedPositionForGroup(g) : null;
            for (int c = 0; packed == null && c < a.getChildrenCount(g); c++) {
                if (row.equals(label(a.getChild(g, c)))) packed = ExpandableListView.getPackedPositionForChild(g, c);
            }
            if (packed != null) {
                // performItemClick takes a flat list position, so the packed group/child position
                // is converted; the flat index depends on which groups are currently expanded.
                list.performItemClick(null, list.getFlatListPosition(packed), 0);
                // Runs the click's posted work before the result is inspected.
                shadowOf(Looper.getMainLooper()).idle();
                // settle() is needed only when the click started another activity; a fragment swap
                // inside the same activity is read right after the idle.
                if (shadowOf(app.current()).peekNextStartedActivity() != null) app.settle();
                return screen(app);
            }
        }
        // The message includes the whole drawer string, so a failure shows which labels existed.
        throw new AssertionError("no drawer row " + row + " in " + drawer(app));
    }

    /**
     * Activity names and fragment names are compared in one vocabulary, so expectations like
     * ScheduleClasses and SettingsActivity sit side by side.
     */
    private static String screen(AppDriver app) {
        if (!(app.current() instanceof MainNavigationActivity)) return app.current().getClass().getSimpleName();
        return content(app).getClass().getSimpleName();
    }

    /**
     * The cast requires the current activity to be MainNavigationActivity; a null fragment makes
     * screen() throw.
     */
    private static Fragment content(AppDriver app) {
        return ((MainNavigationActivity) app.current()).getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }

    /**
     * Sends a full down and up pair, then draws frames so a drawer slide triggered by the key
     * completes before the caller checks drawerOpen.
     */
    private static void press(AppDriver app, int keyCode) {
        app.current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        app.current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        frames(app);
    }

    /** Draws the screen for a second of frames, which runs the drawer's slide. */
    private static void frames(AppDriver app) {
        // A 1x1 bitmap is enough because only the draw pass matters, not the pixels produced.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // 40 steps of 25 ms give one second of main-looper time, with a draw after each step.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            app.current().getWindow().getDecorView().draw(canvas);
        }
    }

    private static boolean drawerOpen(AppDriver app) {
        return ((DrawerLayout) app.current().findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START);
    }

    /**
     * Counts the server's active push registrations for one studio; tests poll it to see
     * registration and unregistration reach the server.
     */
    private static int activeDevices(int gymId) {
        return server.select("SELECT * FROM devices WHERE active AND gym_id = ?", gymId).size();
    }

    @Test
    public void drawerOffersTheStudiosScreensAndEachRowOpensIt() {
        // Logging in as the seeded member shows both the Booking and My Info groups.
        AppDriver app = launchAsJane();
        assertEquals(JANES_MENU, drawer(app));
        // The menu key opens the drawer, and the screen text then runs from the member header down
        // to the Booking group.
        press(app, KeyEvent.KEYCODE_MENU);
        assertTrue(app.screenText(), drawerOpen(app) && app.screenText().contains("Jane Member\njane@example.com\nMember card\nBooking"));
        // The photo is located by view type inside the drawer list.
        CircleImageView photo = findViewOfType(app.current().findViewById(R.id.menu_drawer), CircleImageView.class);
        app.waitFor(() -> photo.getColorFilter() == null); // the downloaded photo replaced the tinted placeholder

        // Pairs of drawer label and expected screen. Each tap starts from the screen the previous
        // one left, and Settings comes last because it leaves the main activity. The user row and
        // My Account both open ProfileMyAccountFragment.
        String[][] rows = { { "Workshops", "ScheduleEnrollments" }, { "Appointments", "ScheduleAppointments" }, { "Classes", "ScheduleClasses" },
                { "My Classes", "ProfileMyClassesFragment" }, { "My Waitlist", "ProfileMyWaitlistFragment" },
                { "My Appointments", "ProfileMyAppointmentsFragment" }, { "My Attendance", "ProfileMyAttendanceFragment" },
                { "My Purchases", "ProfileMyPurchasesFragment" }, { "Rewards", "PerkvilleMainFragment" }, { "user", "ProfileMyAccountFragment" },
                { "Buy Services", "BuyServicesFragment" }, { "What's Hot!", "PromosFragment" }, { "Contact", "ContactFragment" },
                { "Notifications", "NotificationFragment" }, { "My Account", "ProfileMyAccountFragment" }, { "Settings", "SettingsActivity" } };
        // The label doubles as the assertion message, so a failure names the row.
        for (String[] row : rows) assertEquals(row[0], row[1], tap(app, row[0]));
        app.settle();
    }

    @Test
    public void drawerMergesAndHidesWhatTheStudioSettingsSay() {
        // The inserted tab carries the value 5 that later appears in the Classes tab's program
        // ids.
        server.execute("INSERT INTO client_mode_tabs VALUES (4, 'Hot Yoga', 4, TRUE, FALSE, FALSE, '5', NULL)");
        server.execute("DELETE FROM client_mode_tabs WHERE tab_id = 3");
        // Compared with the default drawer, the expected result below lacks Appointments, My
        // Waitlist, My Appointments, My Purchases, Rewards, Buy Services and What's Hot!.
        server.execute("UPDATE gym_settings SET disable_mbo_tabs_classes = 1, disable_mbo_tabs_appointments = 1, show_workshops_in_classes_tab = 1, hide_my_waitlists = 1, "
                + "hide_my_purchases = 1, enable_my_info_appointments = 0, perkville_business_id = NULL, enable_buy_services_tab = 0, "
                + "enable_whatshot_tab = 0, hide_user_photo = 1 WHERE gym_id = 1");
        AppDriver app = launchAsJane();
        assertEquals("logo, user, Booking[Classes, Workshops], My Info[My Classes, My Attendance, My Account], "
                + "Contact, Notifications, Settings", drawer(app));
        assertEquals("ScheduleClasses", tap(app, "Classes"));
        // The program ids are compared as one string, so their order and the ", " separator are
        // part of the expectation.
        assertEquals("1, 2, 5", ((MBOTab) content(app).getArguments().getSerializable("ScheduleMainAbstract.ARG_TAB_DATA")).getProgramIDs());
        press(app, KeyEvent.KEYCODE_MENU);
        // With hide_user_photo set, the photo view stays in the layout but is GONE.
        assertEquals(View.GONE, findViewOfType(app.current().findViewById(R.id.menu_drawer), CircleImageView.class).getVisibility());
    }

    @Test
    public void logOutClosesFacebookForgetsTheMemberAndOpensTheLoginScreen() {
        AppDriver app = launchOneStudio();
        assertEquals("LoginActivity", tap(app, "Log in or sign up"));
        // The property is set only for this test and is cleared in finally, together with the
        // active session, so no later test inherits a Facebook login.
        System.setProperty("fma.facebook.user", "1234567890:Fiona Facebook");
        try {
            app.current().findViewById(R.id.fb_login).performClick();
            app.settle();
            // The session is kept so the test can later check that this same object was closed by
            // logout.
            Session facebook = Session.getActiveSession();
            assertTrue(app.screenText(), facebook.isOpened() && app.screenText().contains("Fiona Facebook"));
            assertEquals("[Log out]", actionBarItems(app));
            pickActionBarItem(app, R.string.logout);
            assertTrue(app.screenText(), app.current() instanceof LoginActivity && facebook.isClosed());
            assertTrue(CredentialsManager.getInstance(app.current()).isAnonymousUser());
            // contains() checks that the stored credentials key was removed, not just emptied.
            assertFalse(app.current().getSharedPreferences("FMAPref", 0).contains("com.weldaza.fma.credentials.client"));
        } finally {
            System.clearProperty("fma.facebook.user");
            Session.setActiveSession(null);
        }
    }

    @Test
    public void switchingStudioShowsTheOtherStudiosTabs() {
        // Workshops are turned off for the second studio, so the drawer after the switch visibly
        // differs from the first studio's.
        server.execute("UPDATE gym_settings SET enable_workshops = 0 WHERE gym_id = 2");
        AppDriver app = launchAsJane();
        pickActionBarItem(app, R.string.switch_studio);
        ListView studios = ((AlertDialog) AppDriver.shownDialog()).getListView();
        // The label at index 1 is checked before clicking, so the click is known to hit the
        // intended studio.
        assertEquals("Harbor Studio Uptown", studios.getAdapter().getItem(1));
        studios.performItemClick(null, 1, 1);
        app.settle();
        assertTrue(app.screenText(), app.current() instanceof MainNavigationActivity && app.screenText().contains("Harbor Studio Uptown"));
        assertEquals("logo, user, Booking[Classes, Appointments], My Info[My Classes, My Waitlist, My Appointments, My Attendance, "
                + "My Purchases, My Account], Buy Services, Contact, Notifications, Settings", drawer(app));
        // After the switch, the device's push registration is active for the new studio.
        app.waitFor(() -> activeDevices(2) == 1);

        server.execute("DELETE FROM gyms WHERE id = 1"); // the studio's info request fails
        // Switching back while the first studio's info request fails must still leave the main
        // screen showing, with no progress dialog left behind.
        pickActionBarItem(app, R.string.switch_studio);
        ((AlertDialog) AppDriver.shownDialog()).getListView().performItemClick(null, 0, 0);
        app.settle();
        assertTrue(app.screenText(), app.screenText().startsWith("MainNavigationActivity\nHarbor Studio Downtown")
                && !(AppDriver.shownDialog() instanceof ProgressDialog));
    }

    @Test
    public void studioPickerOffUnregistersAndAnonymousMembersGetLogIn() {
        // With the quick picker off, Switch studio opens InitLocationActivity instead of a dialog,
        // and the old studio's registration goes inactive.
        server.execute("UPDATE gym_settings SET show_quick_picker = 0 WHERE gym_id = 1");
        AppDriver app = launchAsJane();
        app.waitFor(() -> activeDevices(1) == 1);
        pickActionBarItem(app, R.string.switch_studio);
        assertTrue(app.screenText(), app.current() instanceof InitLocationActivity);
        app.waitFor(() -> activeDevices(1) == 0);

        // Clearing the client makes the next launch anonymous.
        CredentialsManager.getInstance(app.current()).setClient(null);
        app = launchOneStudio();
        // The anonymous drawer has no My Info group, and the user row reads Log in or sign up.
        assertTrue(drawer(app), drawer(app).startsWith("logo, Log in or sign up, Booking[Classes, Workshops, Appointments], Buy Services"));
        assertEquals("[Log in]", actionBarItems(app));
        pickActionBarItem(app, R.string.login);
        assertTrue(app.screenText(), app.current() instanceof LoginActivity);
    }

    @SuppressWarnings("deprecation")
    @Test
    public void settingsPersistAndTurnThePushRegistrationOffAndOn() throws Exception {
        AppDriver app = launchAsJane();
        // Waiting for the initial registration first means every later drop to 0 is caused by a
        // toggle.
        app.waitFor(() -> activeDevices(1) == 1);
        assertEquals("SettingsActivity", tap(app, "Settings"));
        PreferenceActivity settings = (PreferenceActivity) app.current();
        CheckBoxPreference push = (CheckBoxPreference) settings.findPreference(settings.getString(R.string.preference_key_notification));
        CheckBoxPreference email = (CheckBoxPreference) settings.findPreference(settings.getString(R.string.preference_key_email_confirmation));
        assertTrue(push.isChecked() && email.isChecked());
        // Push off unregisters (0), email off leaves registration alone, push on registers again
        // (1), and push off unregisters (0). Both boxes end unchecked, which the restart below
        // checks.
        tapPreference(settings, push);
        app.waitFor(() -> activeDevices(1) == 0);
        tapPreference(settings, email);
        tapPreference(settings, push);
        app.waitFor(() -> activeDevices(1) == 1);
        tapPreference(settings, push);
        app.waitFor(() -> activeDevices(1) == 0);

        // Each preference key is paired with text its page must contain. The URL is taken from the
        // intent the tap starts and is fetched over the network with URL.openStream.
        Object[][] pages = { { R.string.settings_key_tos, "Terms of service" }, { R.string.settings_key_faq, "Frequently asked questions" },
                { R.string.settings_key_privacy, "Privacy policy" } };
        for (Object[] page : pages) {
            tapPreference(settings, settings.findPreference(settings.getString((Integer) page[0])));
            String url = shadowOf(settings).getNextStartedActivity().getDataString();
            try (InputStream in = new URL(url).openStream()) {
                assertTrue(url, new String(in.readAllBytes(), StandardCharsets.UTF_8).contains((String) page[1]));
            }
        }

        app = launch(); // a restart keeps both settings and does not register the device again
        tap(app, "Settings");
        settings = (PreferenceActivity) app.current();
        assertFalse(((CheckBoxPreference) settings.findPreference(settings.getString(R.string.preference_key_notification))).isChecked());
        assertFalse(((CheckBoxPreference) settings.findPreference(settings.getString(R.string.preference_key_email_confirmation))).isChecked());
        assertEquals(0, activeDevices(1));
    }

    @SuppressWarnings("deprecation")
    private static void tapPreference(PreferenceActivity settings, Preference preference) {
        ListView list = settings.getListView();
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            if (a.getItem(i) == preference) {
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no preference " + preference);
    }

    @Test
    public void tutorialOpensOverTheFirstMainScreenOnly() {
        // Removing the flag makes the launch a first run; commit() writes synchronously, before
        // the launch reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("FMAPref", 0).edit().remove("com.weldaza.fma.TUTORIAL_SHOWN").commit();
        AppDriver app = launchOneStudio();
        assertTrue(app.screenText(), app.current() instanceof TutorialActivity && app.screenText().contains("Welcome"));
        app.current().findViewById(R.id.tutorial_close).performClick();
        app.settle();
        assertTrue(app.screenText(), app.current() instanceof MainNavigationActivity);
        // A second launch goes straight to the main screen, which shows that closing the tutorial
        // stored the flag.
        app = launch();
        assertTrue(app.screenText(), app.current() instanceof MainNavigationActivity);
    }

    @Test
    public void menuKeyTogglesTheDrawerAndBackLeavesStackedScreensFirst() {
        AppDriver app = launchAsJane();
        press(app, KeyEvent.KEYCODE_MENU);
        assertTrue(drawerOpen(app));
        press(app, KeyEvent.KEYCODE_MENU);
        assertFalse(drawerOpen(app));

        // Group 1, the user row in JANES_MENU, is built straight from the adapter, which reaches
        // its member card button without opening the drawer.
        ExpandableListView list = app.current().findViewById(R.id.menu_drawer);
        // The action bar's ImageButton pops the stacked member card when one is stacked, and opens
        // the drawer when nothing is.
        View chevron = findViewOfType(app.current().findViewById(R.id.action_bar), ImageButton.class);
        list.getExpandableListAdapter().getGroupView(1, true, null, list).findViewById(R.id.member_card_button).performClick();
        app.settle();
        assertEquals("ProfileMemberCardFragment", screen(app));
        chevron.performClick();
        app.settle();
        assertEquals("ScheduleClasses", screen(app));
        list.getExpandableListAdapter().getGroupView(1, true, null, list).findViewById(R.id.member_card_button).performClick();
        app.settle();
        // Back also pops the stacked screen first, returning to ScheduleClasses.
        press(app, KeyEvent.KEYCODE_BACK);
        assertEquals("ScheduleClasses", screen(app));
        chevron.performClick();
        frames(app);
        assertTrue(drawerOpen(app));
        // Menu closes the drawer the chevron opened, so the next back has nothing left to pop and
        // finishes the activity.
        press(app, KeyEvent.KEYCODE_MENU);
        press(app, KeyEvent.KEYCODE_BACK);
        assertTrue(app.current().isFinishing());
    }
}
