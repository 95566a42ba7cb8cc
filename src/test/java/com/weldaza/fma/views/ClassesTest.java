package com.weldaza.fma.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.Button;
import android.widget.ListView;

import com.weldaza.fma.AppDriver;
import com.weldaza.fma.AppTestBase;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.views.fragments.ScheduleClassDetail;
import com.weldaza.fma.views.fragments.ScheduleClasses;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The classes tab: schedule by day, class detail and its bookings, recurring sign-up, staff info.
 * Class ids of the seed: schedule id * 100 + 30 + days from today (1: Vinyasa, 3: full Yin Yoga, 7: Evening Flow soon).
 */
public class ClassesTest extends AppTestBase {

    private static AppDriver launchAsJane() {
        server.execute("UPDATE gyms SET enabled = FALSE WHERE id = 2");
        CredentialsManager credentials = CredentialsManager.getInstance(RuntimeEnvironment.getApplication());
        Client jane = new Client();
        jane.setId("100001");
        credentials.setClient(jane);
        credentials.setClientUsername("jane");
        credentials.setClientPassword("secret1");
        return launch();
    }

    private static <F extends Fragment> F fragment(AppDriver app, Class<F> type) {
        for (Fragment f : ((MainNavigationActivity) app.current()).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isResumed()) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName() + "\n" + app.screenText());
    }

    private static ClassData scheduled(AppDriver app, int classId) {
        ListView list = fragment(app, ScheduleClasses.class).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ClassData && ((ClassData) item).getId() == classId) return (ClassData) item;
        }
        throw new AssertionError("class " + classId + " not listed");
    }

    private static ScheduleClassDetail openClass(AppDriver app, int classId) {
        ListView list = fragment(app, ScheduleClasses.class).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ClassData && ((ClassData) item).getId() == classId) list.performItemClick(null, i, i);
        }
        app.settle();
        return fragment(app, ScheduleClassDetail.class);
    }

    /** Presses a button of the dialog on top and lets the app answer. */
    private static void answer(AppDriver app, int which) {
        Dialog dialog = AppDriver.shownDialog();
        assertNotNull(app.screenText(), dialog);
        ((AlertDialog) dialog).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        app.settle();
    }

    private static Button button(AppDriver app) {
        return app.current().findViewById(R.id.class_button);
    }

    @Test
    public void memberBooksAClassAndSeesItMarkedOnTheSchedule() {
        AppDriver app = launchAsJane();
        assertEquals(ClassData.ClassRowState.Reserved, scheduled(app, 131).getClassState());
        openClass(app, 132);
        assertEquals(app.current().getString(R.string.class_signup_button), button(app).getText().toString());
        button(app).performClick();
        app.settle();
        assertTrue(app.screenText(), app.screenText().contains("You are now registered for Vinyasa Yoga"));
        answer(app, AlertDialog.BUTTON_POSITIVE);
        answer(app, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(app.current().getString(R.string.class_cancel_button), button(app).getText().toString());
        app.current().onBackPressed();
        app.settle();
        assertEquals(ClassData.ClassRowState.Reserved, scheduled(app, 132).getClassState());
    }

    private static long count(String sql, Object... args) {
        return ((Number) server.select(sql, args).get(0).values().iterator().next()).longValue();
    }

    private String text(AppDriver app, int id, Object... args) {
        return app.current().getString(id, args);
    }

    @Test
    public void memberCancelsABooking() {
        server.execute("INSERT INTO visits(client_id, class_id, start_dt, end_dt, name) SELECT '100001', id, start_dt, end_dt, 'Vinyasa Yoga' FROM classes WHERE id = 134");
        AppDriver app = launchAsJane();
        openClass(app, 134);
        button(app).performClick();
        answer(app, AlertDialog.BUTTON_POSITIVE);
        assertTrue(app.screenText(), app.screenText().contains(text(app, R.string.dialog_class_has_been_canceled_message, "Vinyasa Yoga")));
        answer(app, AlertDialog.BUTTON_POSITIVE);
        assertEquals(text(app, R.string.class_signup_button), button(app).getText().toString());
        assertEquals(0, count("SELECT COUNT(*) FROM visits WHERE class_id = 134"));
    }

    @Test
    public void memberLateCancelsAClassStartingSoon() {
        AppDriver app = launchAsJane();
        openClass(app, 731);
        button(app).performClick();
        answer(app, AlertDialog.BUTTON_POSITIVE);
        assertTrue(app.screenText(), app.screenText().contains(text(app, R.string.class_late_cancel_warning_msg, "Evening Flow")));
        answer(app, AlertDialog.BUTTON_POSITIVE);
        answer(app, AlertDialog.BUTTON_POSITIVE);
        assertEquals(text(app, R.string.class_signup_button), button(app).getText().toString());
        assertEquals(1, count("SELECT COUNT(*) FROM visits WHERE class_id = 731 AND late_cancelled"));
    }

    @Test
    public void memberLeavesAndJoinsTheWaitlistOfAFullClass() {
        AppDriver app = launchAsJane();
        openClass(app, 331);
        assertEquals(text(app, R.string.class_cancel_waitlist_button), button(app).getText().toString());
        button(app).performClick();
        answer(app, AlertDialog.BUTTON_POSITIVE);
        answer(app, AlertDialog.BUTTON_POSITIVE);
        assertEquals(text(app, R.string.class_waitlist_button), button(app).getText().toString());
        assertEquals(0, count("SELECT COUNT(*) FROM waitlist"));
        button(app).performClick();
        app.settle();
        assertTrue(app.screenText(), app.screenText().contains(text(app, R.string.dialog_client_added_to_wait_list_message, "Yin Yoga")));
        answer(app, AlertDialog.BUTTON_POSITIVE);
        assertEquals(text(app, R.string.class_cancel_waitlist_button), button(app).getText().toString());
        assertEquals(1, count("SELECT COUNT(*) FROM waitlist WHERE class_id = 331 AND client_id = '100001'"));
    }
}
