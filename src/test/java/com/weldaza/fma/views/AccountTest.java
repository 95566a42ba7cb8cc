/*
 * Runs the account flows end to end against the stub server. Each test reaches the login screen
 * through the drawer, acts as a user with the AppDriver and AppTestBase helpers, and checks the
 * messages shown, the activity reached, the credentials store and, where data is written, the
 * server's rows. Social log-in reads its signed-in user from a system property, so an after-step
 * clears that property and the active session. Each mistake's dialog is dismissed before the next,
 * so every check reads a fresh dialog.
 */
package com.weldaza.fma.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.weldaza.fma.AppDriver;
import com.weldaza.fma.AppTestBase;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.domain.view.CreateAccountViewDomain.CreateAccountFields;
import com.weldaza.fma.model.views.MenuDrawerItem;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.GregorianCalendar;

import kankan.wheel.widget.WheelView;

/** Account jobs: log in, Facebook log-in, forgot password, create account, revalidating a stored member. */
public class AccountTest extends AppTestBase {

    /** From the start with one studio to the login screen, through the drawer's login item. */
    private static AppDriver openLogin() {
        return openLogin(launchOneStudio());
    }

    private static AppDriver openLogin(AppDriver app) {
        tapDrawerRow(app, app.current().getString(R.string.menu_login));
        // The screen text is the failure message, so a wrong screen shows what was reached
        // instead.
        assertTrue(app.screenText(), app.current() instanceof LoginActivity);
        return app;
    }

    /**
     * Finds the drawer group whose menu id equals this string resource id; gives -1 when there is
     * none.
     */
    private static int drawerGroup(AppDriver app, int menuId) {
        ExpandableListAdapter adapter = ((ExpandableListView) app.current().findViewById(R.id.menu_drawer)).getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            if (((MenuDrawerItem) adapter.getGroup(g)).getMenuID() == menuId) return g;
        }
        return -1;
    }

    private static CredentialsManager credentials(AppDriver app) {
        // Read through the current activity's application, so it is the same instance the app
        // uses.
        return ((com.weldaza.fma.Application) app.current().getApplication()).getCredentialsManager();
    }

    private static void assertShows(AppDriver app, int message, Object... args) {
        String screen = app.screenText();
        // Formats the resource with the arguments as the app would, so a message with a number
        // only matches when the screen shows the same number.
        assertTrue(screen, screen.contains(app.current().getString(message, args)));
    }

    /** Fills the create-account form: each text field, then the birth date from its wheels. */
    private static void fillAccountForm(AppDriver app, String email, String password) {
        ViewGroup fields = app.current().findViewById(R.id.field_container);
        for (int i = 0; i < fields.getChildCount(); i++) {
            View widget = fields.getChildAt(i).findViewById(R.id.widget);
            // Each row's tag says which account field the row holds.
            Object field = fields.getChildAt(i).getTag();
            if (widget instanceof EditText) {
                ((EditText) widget).setText(field == CreateAccountFields.Email ? email : field == CreateAccountFields.Password ? password
                        : field == CreateAccountFields.MobilePhone ? "4155550177" : "Nell");
            } else if (field == CreateAccountFields.BirthDate) {
                widget.performClick();
                app.settle();
                // Confirmed without turning any wheel, so the birth date is whatever the wheels
                // open on.
                DialogFragment wheels = (DialogFragment) ((FragmentActivity) app.current()).getSupportFragmentManager().findFragmentByTag("DateWheelDialogFragment");
                wheels.getView().findViewById(R.id.ok).performClick();
            }
        }
    }

    /** Opens the birth date wheels, turns them in order (wheel id, item, ...) and confirms; returns the date shown. */
    private static String pickBirthDate(AppDriver app, int... turns) {
        ViewGroup fields = app.current().findViewById(R.id.field_container);
        TextView widget = null;
        for (int i = 0; i < fields.getChildCount(); i++) {
            // The last row tagged as the birth date is used; the loop expects exactly one.
            if (fields.getChildAt(i).getTag() == CreateAccountFields.BirthDate) widget = fields.getChildAt(i).findViewById(R.id.widget);
        }
        widget.performClick();
        app.settle();
        View wheels = ((FragmentActivity) app.current()).getSupportFragmentManager().findFragmentByTag("DateWheelDialogFragment").getView();
        // Pairs apply left to right, so a day set before a month or year change shows how the
        // wheels correct it.
        for (int i = 0; i < turns.length; i += 2) ((WheelView) wheels.findViewById(turns[i])).setCurrentItem(turns[i + 1]);
        wheels.findViewById(R.id.ok).performClick();
        app.settle();
        // Reads the form's own field after the dialog closes, so the result is the date as the
        // form took it and formatted it.
        return widget.getText().toString();
    }

    private static void dismiss() {
        // Throws when no dialog is showing.
        AppDriver.shownDialog().dismiss();
    }

    @After
    public void signOutOfFacebook() {
        // The property and the session are static and would otherwise carry into later tests.
        System.clearProperty("fma.facebook.user");
        com.facebook.Session.setActiveSession(null);
    }

    @Test
    public void memberLogsInAndTheMainScreenShowsMyInfo() {
        AppDriver app = openLogin();
        logIn(app, "jane", "secret1");
        assertTrue(app.screenText(), app.current() instanceof MainNavigationActivity);
        assertEquals("100001", credentials(app).getClientId());
        // Above 0 means the my-info group is listed, and not as the first group.
        assertTrue(drawerGroup(app, R.string.menu_my_info) > 0);
    }

    @Test
    public void loginMistakesShowTheirMessages() {
        AppDriver app = openLogin();
        // A blank name is refused before any request is made.
        logIn(app, " ", "secret1");
        assertShows(app, R.string.dialog_invalid_username_message);
        dismiss();
        logIn(app, "jane", "short");
        assertShows(app, R.string.dialog_invalid_password_message, 6);
        dismiss();
        logIn(app, "jane", "wrong-password");
        assertShows(app, R.string.dialog_invalid_login_message);
        dismiss();
        // A known but inactive member is refused: the login screen stays and nothing is stored.
        logIn(app, "ivan@example.com", "secret2");
        assertShows(app, R.string.dialog_inactive_login_message);
        assertTrue(app.current() instanceof LoginActivity);
        assertNull(credentials(app).getClient());
    }

    @Test
    public void facebookUserLinkedToAMemberLogsIn() {
        AppDriver app = openLogin();
        // The property holds the user as an id, a colon and a display name; the refusal message
        // below shows the name part.
        System.setProperty("fma.facebook.user", "1234567890:Fiona Facebook");
        app.current().findViewById(R.id.fb_login).performClick();
        app.settle();
        assertTrue(app.screenText(), app.current() instanceof MainNavigationActivity);
        assertEquals("100003", credentials(app).getClientId());
        assertTrue(drawerGroup(app, R.string.menu_my_info) > 0);
    }

    @Test
    public void facebookUserUnknownOrInactiveIsRefused() {
        AppDriver app = openLogin();
        System.setProperty("fma.facebook.user", "5550001111:Nobody Known");
        app.current().findViewById(R.id.fb_login).performClick();
        app.settle();
        assertShows(app, R.string.dialog_invalid_facebook_user, "Nobody Known");
        dismiss();
        System.setProperty("fma.facebook.user", "2222222222:Ivan Inactive");
        app.current().findViewById(R.id.fb_login).performClick();
        app.settle();
        assertShows(app, R.string.dialog_inactive_login_message);
        assertNull(credentials(app).getClient());
    }

    @Test
    public void forgotPasswordSendsANewOneThatLogsIn() {
        AppDriver app = openLogin();
        app.current().findViewById(R.id.forgot_password).performClick();
        app.settle();
        ((EditText) app.current().findViewById(R.id.user_email)).setText("jane@example.com");
        app.current().findViewById(R.id.next).performClick();
        app.settle();
        assertShows(app, R.string.forgot_password_success);
        dismiss();
        // Settling after the dismissal lets closing the success dialog lead back to the login
        // screen.
        app.settle();
        assertTrue(app.screenText(), app.current() instanceof LoginActivity);
        logIn(app, "jane", "secret1");
        // The old password now fails, which shows the reset replaced it on the server.
        assertShows(app, R.string.dialog_invalid_login_message);
        dismiss();
        // Logs in with the first new password that the server's reset table holds for this member.
        logIn(app, "jane", (String) server.select("SELECT new_password FROM password_resets WHERE client_id = ?", "100001").get(0).get("new_password"));
        assertEquals("100001", credentials(app).getClientId());
    }

    @Test
    public void forgotPasswordChecksTheEmail() {
        AppDriver app = openLogin();
        app.current().findViewById(R.id.forgot_password).performClick();
        app.settle();
        // No settle is needed: the empty address is refused on the screen before any request.
        app.current().findViewById(R.id.next).performClick();
        assertShows(app, R.string.forgot_password_invalid_email);
        dismiss();
        ((EditText) app.current().findViewById(R.id.user_email)).setText("nobody@example.com");
        app.current().findViewById(R.id.next).performClick();
        app.settle();
        assertShows(app, R.string.forgot_password_failed);
    }

    @Test
    public void storedMemberIsRevalidatedAtStartAndAnExpiredOneIsTold() {
        AppDriver app = openLogin();
        logIn(app, "jane", "secret1");
        // A fresh launch with no login step: the member stored by the login is checked at
        // start-up, and the main screen shows.
        app = launch();
        assertTrue(app.screenText(), app.current() instanceof MainNavigationActivity);
        assertEquals("100001", credentials(app).getClientId());
        // Changing the password on the server makes the stored one stale.
        server.execute("UPDATE clients SET password = ? WHERE id = ?", "changed", "100001");
        app = launch();
        assertShows(app, R.string.user_credentials_expired);
        assertTrue(app.current() instanceof MainNavigationActivity);
        // The stale member is dropped from the store, but the app stays on the main screen.
        assertNull(credentials(app).getClient());

        System.setProperty("fma.facebook.user", "1234567890:Fiona Facebook");
        // Logs in again through the social button on a fresh login screen.
        openLogin(app).current().findViewById(R.id.fb_login).performClick();
        app.settle();
        app = launch();
        assertEquals("100003", credentials(app).getClientId());
        // Unlinking the social account makes that stored member stale as well.
        server.execute("DELETE FROM client_facebook WHERE client_id = ?", "100003");
        // Clears the earlier expiry toast, so the check below only passes on a new one.
        ShadowToast.reset();
        app = launch();
        assertShows(app, R.string.user_credentials_expired);
    }

    @Test
    public void studioChangeToAnotherSiteRevalidatesTheMember() {
        // Moves studio 2 to another site before login, while it is still disabled by openLogin.
        server.execute("UPDATE gyms SET site_id = 1002 WHERE id = 2");
        AppDriver app = openLogin();
        logIn(app, "jane", "secret1");
        // Re-enabled so the next launch offers a choice of studios.
        server.execute("UPDATE gyms SET enabled = TRUE WHERE id = 2");
        app = launch();
        // The password goes stale only after launch, so only the studio change can notice it.
        server.execute("UPDATE clients SET password = ? WHERE id = ?", "changed", "100001");
        ((MainNavigationActivity) app.current()).itemSelected(R.string.switch_studio);
        app.settle();
        AlertDialog picker = (AlertDialog) AppDriver.shownDialog();
        // Picks position 1, the second row of the studio picker.
        picker.getListView().performItemClick(null, 1, 1);
        app.settle();
        assertShows(app, R.string.user_credentials_expired);
        // Expired credentials after a site change lead to the login screen, unlike at start-up,
        // where the main screen stays.
        assertTrue(app.screenText(), app.current() instanceof LoginActivity);
    }

    @Test
    public void newMemberCreatesAnAccountWithTheStudiosFieldsAndIsLoggedIn() {
        // Adds a ReferredBy row to required_fields before launch; the form below is expected to
        // ask how the member heard of the studio.
        server.execute("INSERT INTO required_fields VALUES ('ReferredBy', 3)");
        AppDriver app = launch();
        Spinner studios = app.current().findViewById(R.id.studio);
        // Selects the last studio in the spinner and saves it as the location.
        studios.setSelection(studios.getAdapter().getCount() - 1);
        app.current().findViewById(R.id.save_location).performClick();
        app.settle();
        openLogin(app).current().findViewById(R.id.create_account).performClick();
        app.settle();
        String form = app.screenText();
        assertTrue(form, form.contains("Birth date") && form.contains("Mobile phone") && form.contains("Home location")
                && form.contains("How did you hear about us?") && form.contains("Harbor Studio Uptown"));
        fillAccountForm(app, "nell@example.com", "secret9");
        app.current().findViewById(R.id.create_account).performClick();
        ((AlertDialog) AppDriver.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
        assertShows(app, R.string.profile_create_account_success);
        dismiss();
        app.settle();
        assertTrue(app.screenText(), app.current() instanceof MainNavigationActivity);
        String id = credentials(app).getClientId();
        java.util.Map<String, Object> row = server.select("SELECT * FROM clients WHERE id = ?", id).get(0);
        // One joined string compares all the stored fields at once; fillAccountForm does not touch
        // home location or referral, so those come from what the form preselected.
        assertEquals("nell@example.com secret9 4155550177 2 Friend true", row.get("username") + " " + row.get("password") + " "
                + row.get("mobile_phone") + " " + row.get("home_location_id") + " " + row.get("referred_by") + " " + row.get("liability_release"));
        assertTrue(row.get("birth_date") != null);
        // A new launch revalidates the stored member and keeps the same id.
        assertEquals(id, credentials(launch()).getClientId());
    }

    @Test
    public void birthDateWheelsKeepTheDayInsideTheMonth() {
        AppDriver app = openLogin();
        app.current().findViewById(R.id.create_account).performClick();
        app.settle();
        // leap is the current year rounded down to a multiple of 4, and item is that year's wheel
        // position if the current year sits at item 100; a year 3 past a multiple of 4 gives item
        // 97.
        int leap = LocalDate.now().getYear() / 4 * 4, item = 100 - (LocalDate.now().getYear() - leap);
        // Expected dates use the default medium date format, the format the form's field is
        // checked against.
        java.text.DateFormat shown = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM);
        // January 30 turned to February, and February 29 turned to a year without it, end on the month's last day.
        assertEquals(shown.format(new GregorianCalendar(leap, 1, 29).getTime()),
                pickBirthDate(app, R.id.year, item, R.id.month, 0, R.id.day, 29, R.id.month, 1));
        // Year item minus one is leap minus 1, whose February has only 28 days.
        assertEquals(shown.format(new GregorianCalendar(leap - 1, 1, 28).getTime()),
                pickBirthDate(app, R.id.year, item, R.id.month, 1, R.id.day, 28, R.id.year, item - 1));
    }

    @Test
    public void accountFormMistakesShowTheirMessagesAndDecliningTheReleaseLeaves() {
        AppDriver app = openLogin();
        app.current().findViewById(R.id.create_account).performClick();
        app.settle();
        // Pressing create on the empty form shows the invalid-fields message without any request.
        app.current().findViewById(R.id.create_account).performClick();
        assertShows(app, R.string.create_account_invalid_fields, 6);
        dismiss();
        // The email is already taken, so the server refuses only after the release has been
        // accepted.
        fillAccountForm(app, "jane@example.com", "secret9");
        app.current().findViewById(R.id.create_account).performClick();
        ((AlertDialog) AppDriver.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
        // The update-error message carries the email-in-use text as its argument.
        assertShows(app, R.string.profile_updatemyinfo_error_updating, app.current().getString(R.string.create_account_email_in_use));
        dismiss();
        app.current().findViewById(R.id.create_account).performClick();
        ((AlertDialog) AppDriver.shownDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        app.settle();
        assertTrue(app.screenText(), app.current() instanceof LoginActivity);
    }
}
