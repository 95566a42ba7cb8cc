/*
 * Covers studio news end to end: the paged notifications list, push re-registration after an app
 * update, a push message opening the app, device registration tied to member and studio, and the
 * What's hot promotions. Helpers reach the drawer's fragment and force the list to scroll. Server
 * rows are deleted or updated between steps, and some waits poll the stub's tables until the app's
 * background calls have landed.
 */
package com.weldaza.fma.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;

import com.weldaza.fma.AppDriver;
import com.weldaza.fma.AppTestBase;
import com.weldaza.fma.R;
import com.weldaza.fma.util.GCMHelper;
import com.weldaza.fma.views.fragments.NotificationFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

import stubserver.StubServer;

/** Studio news: the notifications list, a push message opening the app, push registration, What's hot. */
public class StudioNewsTest extends AppTestBase {

    /** Taps the drawer row with this title and gives the fragment it shows. */
    static Fragment tap(AppDriver app, int title) {
        tapDrawerRow(app, app.current().getString(title));
        // The drawer row's fragment is the one placed in the fragment_content container.
        return ((MainNavigationActivity) app.current()).getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }

    /** Scrolls a list down by two screens, as a fling would. */
    static void scrollToEnd(ListView list) {
        list.scrollListBy(list.getHeight() * 2);
        // Idling the main looper for 100 ms lets the scroll's posted callbacks run, which is what
        // asks for the next page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void notificationsListThePushMessagesPageByPage() throws Exception {
        server.execute("DELETE FROM push_messages WHERE id > 11"); // the second page holds one message
        AppDriver app = launchOneStudio();
        Fragment f = tap(app, R.string.menu_notifications);
        ListView list = f.getView().findViewById(android.R.id.list);
        String screen = app.screenText();
        // Each title ends in a newline so "Studio news 1" can't match "Studio news 10"; the first
        // page holds ten messages.
        assertTrue(screen, screen.contains("Studio news 1\n") && screen.contains("Studio news 10\n") && !screen.contains("Studio news 11\n"));
        // A pull while the next page loads shows the first page alone.
        list.scrollListBy(list.getHeight() * 2);
        // The scroll is not idled, so the page load is still under way when the refresh is fired
        // through the private listener.
        Field pulled = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pulled.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pulled.get(f.getView().findViewById(R.id.swipe_container))).onRefresh();
        app.settle();
        assertTrue(app.screenText(), app.screenText().contains("Studio news 10\n") && !app.screenText().contains("Studio news 11\n"));
        // The next page fails once; scrolling again asks for the same page.
        server.stop();
        // With the stub stopped, the next-page request fails and shows an error dialog.
        scrollToEnd(list);
        app.waitFor(() -> AppDriver.shownDialog() != null);
        AppDriver.shownDialog().dismiss();
        // The restarted stub needs the deletion again to hold eleven messages.
        server = StubServer.start(stubPort());
        server.execute("DELETE FROM push_messages WHERE id > 11");
        // Scrolling up and back down asks again for the page that failed.
        list.scrollListBy(-list.getHeight() * 2);
        scrollToEnd(list);
        app.waitFor(() -> list.getAdapter().getCount() > 11);
        assertTrue(app.screenText().contains("Studio news 11\n"));
        // Emptying the table and reopening the screen through another drawer row shows the
        // empty-list text.
        server.execute("DELETE FROM push_messages");
        tap(app, R.string.menu_contact);
        tap(app, R.string.menu_notifications);
        assertTrue(app.screenText(), app.screenText().contains(app.current().getString(R.string.no_notifications)));
    }

    @Test
    public void anUpdateLosesTheRegistrationAndTheNextStartOffersToTurnNotificationsBackOn() {
        AppDriver app = launchOneStudio();
        Context context = app.current();
        app.waitFor(() -> GCMHelper.getRegistrationId(context).length() > 0);
        // Storing -5 as the registered app version, which no installed version code can equal,
        // makes the next launch treat the registration as stale and clear it.
        context.getSharedPreferences("FMAPref", 0).edit().putInt("com.weldaza.fma.GCM_APP_VERSION", -5).commit();
        app = launch();
        assertEquals("", GCMHelper.getRegistrationId(context));
        tap(app, R.string.menu_notifications);
        // With no registration, nothing is listed.
        assertTrue(app.screenText(), app.screenText().contains(app.current().getString(R.string.no_notifications)));
        app = launch();
        // The launch after that offers to turn notifications back on.
        assertTrue(app.screenText(), app.screenText().contains(context.getString(R.string.dialog_reset_notifications_message)));
        ((AlertDialog) AppDriver.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.waitFor(() -> GCMHelper.getRegistrationId(context).length() > 0);
        String device = GCMHelper.getRegistrationId(context);
        // Polls the stub until the new registration is stored as an active device.
        app.waitFor(() -> server.select("SELECT * FROM devices WHERE device_id = ? AND active", device).size() == 1);
    }

    @Test
    public void pushMessageOpensTheAppOnItsMessageThenOnTheNotifications() {
        // One studio is left, so the push-opened launch needs no picker.
        server.execute("UPDATE gyms SET enabled = FALSE WHERE id = 2");
        Context context = RuntimeEnvironment.getApplication();
        // A C2DM receive broadcast carrying a message, aimed at the app's own package; idling lets
        // the receiver post its notification.
        context.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context.getPackageName())
                .putExtra("message", "Pool closed today"));
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's PendingIntent is unwrapped to the Intent it was built with, and the
        // app is launched with that Intent, as a tap would.
        AppDriver app = AppDriver.launch(shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent());
        assertTrue(app.screenText(), app.current() instanceof SplashActivity && app.screenText().contains("Pool closed today"));
        ((AlertDialog) AppDriver.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.waitFor(() -> shadowOf(app.current()).peekNextStartedActivity() != null);
        app.settle();
        assertTrue(app.screenText(), app.current() instanceof MainNavigationActivity);
        assertTrue(app.screenText(), ((MainNavigationActivity) app.current()).getSupportFragmentManager()
                .findFragmentById(R.id.fragment_content) instanceof NotificationFragment);
    }

    @Test
    public void deviceRegistersWithTheMemberAndIsRemovedOnSwitchingStudio() {
        server.execute("UPDATE gym_settings SET show_quick_picker = 0 WHERE gym_id = 1");
        AppDriver app = launchAs("100001", "jane", "secret1", "1");
        app.waitFor(() -> GCMHelper.getRegistrationId(app.current()).length() > 0);
        String device = GCMHelper.getRegistrationId(app.current());
        // The device row must carry the member's client id and gym 1, not just the device id.
        String registered = "SELECT * FROM devices WHERE device_id = ? AND client_id = '100001' AND gym_id = 1 AND active";
        app.waitFor(() -> server.select(registered, device).size() == 1);
        pickActionBarItem(app, R.string.switch_studio);
        assertTrue(app.current() instanceof InitLocationActivity);
        // Switching studio marks the same device row inactive on the server.
        app.waitFor(() -> server.select("SELECT * FROM devices WHERE device_id = ? AND NOT active", device).size() == 1);
    }

    @Test
    public void whatsHotListsThePromotionsOrItsEmptyState() {
        AppDriver app = launchOneStudio();
        ListView list = tap(app, R.string.menu_whatshot).getView().findViewById(android.R.id.list);
        String screen = app.screenText();
        assertTrue(screen, screen.contains("Bring a friend week") && screen.contains("Use code SAVE10 in the app.")
                && screen.contains("Handstand workshop"));
        // Tapping a promotion opens it with a view intent.
        list.performItemClick(null, 0, 0);
        assertEquals(Intent.ACTION_VIEW, shadowOf(app.current()).getNextStartedActivity().getAction());
        // Every promotion has now ended, so reopening the screen shows the empty state.
        server.execute("UPDATE promotions SET end_date = DATEADD(DAY, -1, CURRENT_DATE)");
        tap(app, R.string.menu_contact);
        tap(app, R.string.menu_whatshot);
        assertTrue(app.screenText(), app.screenText().contains(app.current().getString(R.string.no_promos)));
    }
}
