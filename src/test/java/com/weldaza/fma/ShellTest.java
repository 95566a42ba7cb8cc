package com.weldaza.fma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Notification;
import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.DatePicker;
import android.os.Looper;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.GymInfo;
import com.weldaza.fma.util.DialogHelper;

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
