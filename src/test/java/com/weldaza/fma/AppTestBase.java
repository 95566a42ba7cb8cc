/*
 * Gives the app's tests their shared set-up and steps. Before each test the stub server is started
 * once, then only reset, and the tutorial is marked as shown. The launch helpers change the
 * server's data or the stored member first and then start from the splash screen. Each step acts
 * on the current activity through AppDriver and calls settle after any action that may reach the
 * server or start an activity, so the assertions that follow read the screen it ends on.
 */
package com.weldaza.fma;

import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.views.MenuDrawerItem;
import com.weldaza.fma.views.SplashActivity;

import kankan.wheel.widget.WheelView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import stubserver.StubServer;

/**
 * Base of the app's tests: the stub server on the port that the app's shipped settings name,
 * fresh data for each test, the app launched as a user would launch it, and the steps a user
 * takes on its screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Static, so it is started by the first test and only reset for each later one.
     */
    protected static StubServer server;

    @Before
    public void startServer() throws Exception {
        // Later tests reset the data instead of binding the port again.
        if (server == null) {
            server = StubServer.start(stubPort());
        } else {
            server.reset();
        }
        // The tutorial opens once over the first main screen; these tests start past it.
        RuntimeEnvironment.getApplication().getSharedPreferences("FMAPref", Context.MODE_PRIVATE).edit()
                .putBoolean("com.weldaza.fma.TUTORIAL_SHOWN", true).commit();
    }

    /** The port of the servers that the app's shipped settings name. */
    public static int stubPort() throws Exception {
        Properties settings = new Properties();
        // The settings come from the classpath; if the file is missing, the stream is null and
        // load throws.
        try (InputStream in = AppTestBase.class.getResourceAsStream("/fma.properties")) {
            settings.load(in);
        }
        // Only the port of the URL is used; a URL without an explicit port gives -1.
        return URI.create(settings.getProperty("fma.application.json_server")).getPort();
    }

    protected static AppDriver launch() {
        return AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
    }

    /** Launches with the second studio disabled, so the start-up goes straight to the first one's main screen. */
    protected static AppDriver launchOneStudio() {
        // The change must come before launch, because the app reads the studio list during
        // start-up.
        server.execute("UPDATE gyms SET enabled = FALSE WHERE id = 2");
        return launch();
    }

    /**
     * Launches as a member who logged in before: the client with this id and its user name and password are stored,
     * with the studio they last used, or with none when gymId is null.
     */
    protected static AppDriver launchAs(String clientId, String username, String password, String gymId) {
        // Writes straight into the store the app reads at start-up, so launch begins as that
        // member without any login step.
        CredentialsManager credentials = CredentialsManager.getInstance(RuntimeEnvironment.getApplication());
        Client client = new Client();
        client.setId(clientId);
        credentials.setClient(client);
        credentials.setClientUsername(username);
        credentials.setClientPassword(password);
        if (gymId != null) credentials.setGymId(gymId);
        return launch();
    }

    /** Fills in the login screen and presses its login button. */
    protected static void logIn(AppDriver app, String user, String password) {
        type(app, R.id.username, user);
        type(app, R.id.password, password);
        // If the current activity is not the login screen, the lookup gives null and this click
        // throws.
        app.current().findViewById(R.id.login).performClick();
        app.settle();
    }

    /**
     * Sets the text directly, with no focus or key events; only text watchers see it.
     */
    protected static void type(AppDriver app, int id, String text) {
        ((EditText) app.current().findViewById(id)).setText(text);
    }

    /** Taps the drawer row with this title. */
    protected static void tapDrawerRow(AppDriver app, String title) {
        ExpandableListView list = app.current().findViewById(R.id.menu_drawer);
        // getCount covers the flat visible rows, so children of collapsed groups are not searched.
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof MenuDrawerItem && title.equals(((MenuDrawerItem) item).getTitle())) {
                // Clicks by flat position through the list's own click handling, with no row view.
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
                app.settle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** Presses a button of the dialog on top and lets the app answer. */
    protected static void pressDialogButton(AppDriver app, int which) {
        Dialog dialog = AppDriver.shownDialog();
        // When no dialog shows, the screen text becomes the failure message.
        assertNotNull(app.screenText(), dialog);
        ((AlertDialog) dialog).getButton(which).performClick();
        app.settle();
    }

    /** Opens the card expiry picker, moves its year two ahead and confirms. */
    protected static void pickExpiryInTwoYears(AppDriver app) {
        app.current().findViewById(R.id.expiration_date).performClick();
        app.settle();
        // The fragment is found by the tag it was shown with; the settle before this lets the show
        // take effect.
        DialogFragment picker = (DialogFragment) ((FragmentActivity) app.current()).getSupportFragmentManager()
                .findFragmentByTag("DateWheelDialogFragment");
        WheelView year = picker.getView().findViewById(R.id.year);
        // Moves the year wheel two items on from where it opened.
        year.setCurrentItem(year.getCurrentItem() + 2);
        picker.getView().findViewById(R.id.ok).performClick();
        app.settle();
    }

    /** The texts of the action bar's list. */
    protected static String actionBarItems(AppDriver app) {
        SpinnerAdapter a = findViewOfType(app.current().findViewById(R.id.action_bar), Spinner.class).getAdapter();
        List<String> items = new ArrayList<String>();
        // Each adapter item is a string resource id, turned into text through the current
        // activity.
        for (int i = 0; i < a.getCount(); i++) items.add(app.current().getString((Integer) a.getItem(i)));
        return items.toString();
    }

    /** Opens the action bar's list and picks the row with this text. */
    protected static void pickActionBarItem(AppDriver app, int text) {
        Spinner spinner = findViewOfType(app.current().findViewById(R.id.action_bar), Spinner.class);
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            // Drop-down rows are built from the adapter, so the match uses the text the user would
            // see in the open list.
            View row = spinner.getAdapter().getDropDownView(i, null, spinner);
            if (((TextView) row.findViewById(android.R.id.text1)).getText().toString().equals(app.current().getString(text))) {
                row.performClick();
                app.settle();
                return;
            }
        }
        // The failure lists the items that were there.
        throw new AssertionError("no action bar item " + app.current().getString(text) + " in " + actionBarItems(app));
    }

    /** The first view of this type in the tree under view, itself included, or null. */
    protected static <T> T findViewOfType(View view, Class<T> type) {
        // Depth-first, so a match deep inside an earlier child wins over a later sibling.
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = findViewOfType(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
