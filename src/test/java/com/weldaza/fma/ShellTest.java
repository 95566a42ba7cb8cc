package com.weldaza.fma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.DatePicker;
import android.os.Looper;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.GymInfo;
import com.weldaza.fma.util.GCMHelper;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.GCMBroadcastReceiver;
import com.weldaza.fma.views.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Calendar;

import kankan.wheel.widget.WheelView;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    @Test
    public void credentialsSurviveRestartWithPasswordEncrypted() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        CredentialsManager cm = ((Application) app).getCredentialsManager();
        assertTrue(cm == CredentialsManager.getInstance(app));
        Client client = new Client();
        client.setId("100015");
        GymInfo info = new GymInfo();
        info.setGymId("7");
        cm.setClient(client);
        cm.setClientUsername("jane");
        cm.setClientPassword("secret1");
        cm.setGymId("7");
        cm.setGymInfo(info);
        assertFalse(app.getSharedPreferences("FMAPref", 0).getAll().toString().contains("secret1"));

        Field instance = CredentialsManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        CredentialsManager restarted = CredentialsManager.getInstance(app);
        assertNotEquals(cm, restarted);
        assertEquals("100015", restarted.getClientId());
        assertEquals("secret1", restarted.getClientPassword());
        assertEquals("7", restarted.getGymInfo().getGymId());

        restarted.clearGym();
        assertNull(restarted.getGymInfo());
        assertEquals("7", restarted.getGymId());
        restarted.setClient(null);
        assertTrue(restarted.isAnonymousUser());
        assertNull(restarted.getClientId());
    }

    @Test
    public void pushMessageOpensSplashWithTheMessage() {
        Context app = RuntimeEnvironment.getApplication();
        new GCMBroadcastReceiver().onReceive(app, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Pool closed today"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Pool closed today", open.getStringExtra("com.weldaza.fma.GCM.EXTRA_MESSAGE"));
    }

    @Test
    public void pushRegistrationIsKeptAndLostOnUpdate() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        GCMHelper.registerDevice(app, "", false);
        for (int i = 0; i < 100 && GCMHelper.getRegistrationId(app).length() == 0; i++) {
            Thread.sleep(20);
        }
        assertTrue(GCMHelper.getRegistrationId(app).startsWith("stub-"));
        app.getSharedPreferences("FMAPref", 0).edit().putInt("com.weldaza.fma.GCM_APP_VERSION", -5).commit();
        assertEquals("", GCMHelper.getRegistrationId(app));
        GCMHelper.registerDevice(app, "", false);
        assertTrue(app.getSharedPreferences("FMAPref", 0).getBoolean("com.weldaza.fma.APPLICATION_RESET_NOTIFICATION_KEY", false));
    }

    @Test
    public void expirationPickerGivesMonthAndYear() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final int[] picked = new int[2];
        new DialogHelper(activity).showExpDatePickerDialog(R.string.app_name, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                picked[0] = year;
                picked[1] = monthOfYear;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().getFragments().get(0);
        WheelView year = (WheelView) picker.getView().findViewById(R.id.year);
        year.setCurrentItem(year.getCurrentItem() + 2);
        picker.getView().findViewById(R.id.ok).performClick();
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) + 2, picked[0]);
        assertEquals(Calendar.getInstance().get(Calendar.MONTH), picked[1]);
    }
}
