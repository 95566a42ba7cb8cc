/*
 * Walks the start-up chain against the stub server, changing owner, studio and setting rows before
 * each launch to steer it to a different screen. The possible outcomes are the studio picker, the
 * main screen directly, the disabled splash with or without its continue button, the
 * disabled-owner message, the network error, or the contact screen. Each test ends by checking the
 * current activity, visible views or texts built from server data.
 */
package com.weldaza.fma.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;

import com.weldaza.fma.AppDriver;
import com.weldaza.fma.AppTestBase;
import com.weldaza.fma.R;
import com.weldaza.fma.views.fragments.ContactFragment;

import org.junit.Test;

/** The start-up chain, from the launcher activity to the main screen, for each kind of owner. */
public class StartUpTest extends AppTestBase {

    @Test
    public void twoStudiosShowThePickerAndThePickedStudioOpensWithItsTabs() {
        AppDriver app = launch();
        assertTrue(app.current() instanceof InitLocationActivity);
        Spinner studios = app.current().findViewById(R.id.studio);
        int uptown = -1;
        for (int i = 0; i < studios.getAdapter().getCount(); i++) {
            // Keeps the index of the row whose text mentions Uptown; it stays -1 if none does,
            // which fails the next assertion.
            if (String.valueOf(studios.getAdapter().getItem(i)).contains("Uptown")) uptown = i;
        }
        assertTrue("both studios listed:\n" + app.screenText(), uptown >= 0 && app.screenText().contains("Select a studio"));
        studios.setSelection(uptown);
        app.settle();
        app.current().findViewById(R.id.save_location).performClick();
        app.settle();
        assertTrue(app.screenText(), app.current() instanceof MainNavigationActivity);
        // Picking the second studio stores gym id "2" in the credentials manager.
        assertEquals("2", ((com.weldaza.fma.Application) app.current().getApplication()).getCredentialsManager().getGymId());
        String screen = AppDriver.textOf(app.current().findViewById(R.id.menu_drawer));
        assertTrue(screen, screen.contains("Classes") && screen.contains("Workshops") && screen.contains("Appointments"));
    }

    @Test
    public void oneStudioGoesStraightToTheMainScreen() {
        AppDriver app = launchOneStudio();
        assertTrue(app.screenText(), app.current() instanceof MainNavigationActivity);
        assertEquals("1", ((com.weldaza.fma.Application) app.current().getApplication()).getCredentialsManager().getGymId());
    }

    @Test
    public void studioWithAndroidOffShowsTheDisabledScreenWithItsContinueButton() {
        // Disabling gym 2 leaves one studio, so the launch skips the picker and lands on the
        // studio whose Android flag is off.
        server.execute("UPDATE gyms SET enabled = FALSE WHERE id = 2");
        server.execute("UPDATE gym_settings SET android_enabled = 0 WHERE gym_id = 1");
        AppDriver app = launch();
        assertTrue(app.current() instanceof SplashActivity);
        assertEquals(View.VISIBLE, app.current().findViewById(R.id.continue_button).getVisibility());
    }

    @Test
    public void ownerWithoutStudiosIsBlockedAndDisabledOwnerIsTold() {
        // With every gym of the owner disabled there is nothing to continue to, so the continue
        // button is not shown.
        server.execute("UPDATE gyms SET enabled = FALSE WHERE owner_id = 1");
        AppDriver app = launch();
        assertTrue(app.current() instanceof SplashActivity);
        assertFalse(app.current().findViewById(R.id.continue_button).getVisibility() == View.VISIBLE);
        assertNotNull(app.current().findViewById(R.id.splash_screen).getBackground());

        // A disabled owner gets the disabled-user message instead.
        server.execute("UPDATE owners SET enabled = FALSE WHERE id = 1");
        app = launch();
        assertTrue(app.screenText(), app.screenText().contains(app.current().getString(R.string.dialog_api_user_disabled_message)));
    }

    @Test
    public void unreachableServerShowsTheNetworkError() {
        // Stopping the stub makes every request fail, so the launch ends on the network error
        // dialog.
        server.stop();
        try {
            AppDriver app = launch();
            assertNotNull(AppDriver.shownDialog());
            assertTrue(app.screenText(), app.screenText().contains(app.current().getString(R.string.network_operation_error)));
        } finally {
            // The field no longer refers to the stopped stub once the test ends, whether or not
            // the assertions passed.
            server = null;
        }
    }

    @Test
    public void studioWithEveryTabOffOpensTheContactScreen() {
        server.execute("UPDATE gyms SET enabled = FALSE WHERE id = 2");
        // With classes, workshops and appointments all off, the main screen opens on the contact
        // fragment.
        server.execute("UPDATE gym_settings SET enable_classes = 0, enable_workshops = 0, enable_appointments = 0 WHERE gym_id = 1");
        AppDriver app = launch();
        assertTrue(app.current() instanceof MainNavigationActivity);
        assertTrue(((MainNavigationActivity) app.current()).getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof ContactFragment));
        // The contact screen's hours row separates each day from its times with four tabs.
        String screen = app.screenText();
        assertTrue(screen, screen.contains("Call (415) 555-0100") && screen.contains("Email us")
                && screen.contains("100 Market Street") && screen.contains("MON \t\t\t\t6:00 AM - 9:00 PM"));
    }
}
