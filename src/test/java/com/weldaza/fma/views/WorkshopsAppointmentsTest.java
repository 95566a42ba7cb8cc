package com.weldaza.fma.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.weldaza.fma.AppDriver;
import com.weldaza.fma.AppTestBase;
import com.weldaza.fma.R;
import com.weldaza.fma.model.views.MenuDrawerItem;

import org.junit.Test;

/** Workshops (list, detail, enrolment) and appointments (types, free times, book, cancel). */
public class WorkshopsAppointmentsTest extends AppTestBase {

    /** One studio, Jane logged in from the drawer's Log in, back on the main screen. */
    private static AppDriver loggedIn() {
        server.execute("UPDATE gyms SET enabled = FALSE WHERE id = 2");
        AppDriver app = launch();
        drawer(app, app.current().getString(R.string.menu_login));
        ((EditText) app.current().findViewById(R.id.username)).setText("jane");
        ((EditText) app.current().findViewById(R.id.password)).setText("secret1");
        app.current().findViewById(R.id.login).performClick();
        app.settle();
        assertTrue(app.screenText(), app.current() instanceof MainNavigationActivity);
        return app;
    }

    /** Taps the drawer entry with this title. */
    private static void drawer(AppDriver app, String title) {
        ExpandableListView list = app.current().findViewById(R.id.menu_drawer);
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof MenuDrawerItem && title.equals(((MenuDrawerItem) item).getTitle())) {
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
                app.settle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** Taps the first row of the screen's list whose texts contain this text. */
    private static void tap(AppDriver app, String text) {
        ListView list = app.current().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (AppDriver.textOf(list.getAdapter().getView(i, null, list)).contains(text)) {
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
                app.settle();
                return;
            }
        }
        throw new AssertionError("no row " + text + "\n" + app.screenText());
    }

    private static void answer(AppDriver app, int which) {
        ((AlertDialog) AppDriver.shownDialog()).getButton(which).performClick();
        app.settle();
    }

    @Test
    public void memberEnrolsInAWorkshop() {
        AppDriver app = loggedIn();
        drawer(app, "Workshops");
        String screen = app.screenText();
        assertTrue(screen, screen.contains("Intro to Handstands") && screen.contains("Meditation Series"));
        tap(app, "Intro to Handstands");
        app.current().findViewById(R.id.class_button).performClick();
        app.settle();
        assertTrue(app.screenText(), app.screenText().contains("You are now enrolled in Intro to Handstands"));
        answer(app, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(server.select("SELECT COUNT(*) n FROM classes WHERE class_schedule_id = 5").toString(),
                server.select("SELECT COUNT(*) n FROM visits v JOIN classes c ON c.id = v.class_id"
                + " WHERE v.client_id = '100001' AND c.class_schedule_id = 5").toString());
    }
}
