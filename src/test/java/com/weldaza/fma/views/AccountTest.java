package com.weldaza.fma.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.weldaza.fma.AppDriver;
import com.weldaza.fma.AppTestBase;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.views.MenuDrawerItem;

import org.junit.Test;

/** Account jobs: log in, Facebook log-in, forgot password, create account, revalidating a stored member. */
public class AccountTest extends AppTestBase {

    /** From the start with one studio to the login screen, through the drawer's login item. */
    private static AppDriver openLogin() {
        server.execute("UPDATE gyms SET enabled = FALSE WHERE id = 2");
        AppDriver app = launch();
        tapDrawer(app, R.string.menu_login);
        assertTrue(app.screenText(), app.current() instanceof LoginActivity);
        return app;
    }

    private static void tapDrawer(AppDriver app, int menuId) {
        ExpandableListView list = app.current().findViewById(R.id.menu_drawer);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            if (((MenuDrawerItem) adapter.getGroup(g)).getMenuID() == menuId) {
                list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)), g);
                app.settle();
                return;
            }
        }
        throw new AssertionError("no drawer item " + menuId);
    }

    private static boolean hasDrawerItem(AppDriver app, int menuId) {
        ExpandableListAdapter adapter = ((ExpandableListView) app.current().findViewById(R.id.menu_drawer)).getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            if (((MenuDrawerItem) adapter.getGroup(g)).getMenuID() == menuId) return true;
        }
        return false;
    }

    private static void logIn(AppDriver app, String user, String password) {
        ((EditText) app.current().findViewById(R.id.username)).setText(user);
        ((EditText) app.current().findViewById(R.id.password)).setText(password);
        app.current().findViewById(R.id.login).performClick();
        app.settle();
    }

    private static CredentialsManager credentials(AppDriver app) {
        return ((com.weldaza.fma.Application) app.current().getApplication()).getCredentialsManager();
    }

    private static void assertShows(AppDriver app, int message, Object... args) {
        String screen = app.screenText();
        assertTrue(screen, screen.contains(app.current().getString(message, args)));
    }

    private static void dismiss() {
        AppDriver.shownDialog().dismiss();
    }

    @Test
    public void memberLogsInAndTheMainScreenShowsMyInfo() {
        AppDriver app = openLogin();
        logIn(app, "jane", "secret1");
        assertTrue(app.screenText(), app.current() instanceof MainNavigationActivity);
        assertEquals("100001", credentials(app).getClientId());
        assertTrue(hasDrawerItem(app, R.string.menu_my_info));
    }

    @Test
    public void loginMistakesShowTheirMessages() {
        AppDriver app = openLogin();
        logIn(app, " ", "secret1");
        assertShows(app, R.string.dialog_invalid_username_message);
        dismiss();
        logIn(app, "jane", "short");
        assertShows(app, R.string.dialog_invalid_password_message, 6);
        dismiss();
        logIn(app, "jane", "wrong-password");
        assertShows(app, R.string.dialog_invalid_login_message);
        dismiss();
        logIn(app, "ivan@example.com", "secret2");
        assertShows(app, R.string.dialog_inactive_login_message);
        assertTrue(app.current() instanceof LoginActivity);
        assertNull(credentials(app).getClient());
    }
}
