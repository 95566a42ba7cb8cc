package com.weldaza.fma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.DatePicker;
import android.os.Looper;

import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.GymInfo;
import com.weldaza.fma.util.ColorHelper;
import com.weldaza.fma.util.CreditCardHelper;
import com.weldaza.fma.util.DateFormatHelper;
import com.weldaza.fma.util.GCMHelper;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.SecureCryptUtil;
import com.weldaza.fma.views.SettingsActivity;
import com.weldaza.fma.views.TutorialActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    @After
    public void clearFacebookUser() {
        System.clearProperty("fma.facebook.user");
    }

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
    public void cryptRoundTripAndBadInput() {
        String cipher = SecureCryptUtil.encrypt("pkv-user", "YOUR_CRYPT_KEY_HERE");
        assertEquals("pkv-user", SecureCryptUtil.decrypt(cipher, "YOUR_CRYPT_KEY_HERE"));
        assertNull(SecureCryptUtil.decrypt("not encrypted", "YOUR_CRYPT_KEY_HERE"));
    }

    @Test
    public void settingsFromProperties() {
        assertEquals("1", ApplicationConstants.OWNER_ID);
        assertEquals("http://127.0.0.1:18765/mobileapp/tos.html", ApplicationConstants.SETTINGS_TOS_URL);
        assertEquals(0.9f, ApplicationConstants.CUSTOMIZATIONS_SCHEDULE_TIME_BOX_DARKENING, 0.0001f);
        assertEquals(1, ApplicationConstants.CUSTOMIZATION_BUY_SERVICES_FILTER.length);
    }

    @Test
    public void wheelReportsChangesAndFollowsTaps() {
        WheelView wheel = new WheelView(RuntimeEnvironment.getApplication(), null);
        wheel.setViewAdapter(new ArrayWheelAdapter<String>(RuntimeEnvironment.getApplication(), new String[] { "a", "b", "c", "d" }));
        final List<Integer> changes = new ArrayList<Integer>();
        wheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView w, int oldValue, int newValue) {
                changes.add(newValue);
            }
        });
        wheel.setCurrentItem(2, true);
        assertEquals(2, wheel.getCurrentItem());
        wheel.getChildAt(3).performClick(); // the item after the current one
        assertEquals(3, wheel.getCurrentItem());
        assertEquals("[2, 3]", changes.toString());
    }

    @Test
    public void facebookSessionOpensOnlyForAConfiguredUser() {
        final List<SessionState> states = new ArrayList<SessionState>();
        Session.StatusCallback callback = new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                states.add(state);
            }
        };
        Session closed = new Session.Builder(RuntimeEnvironment.getApplication()).build();
        closed.openForRead(new Session.OpenRequest((android.app.Activity) null).setCallback(callback));
        System.setProperty("fma.facebook.user", "fb42:Jane Doe");
        Session open = new Session.Builder(RuntimeEnvironment.getApplication()).build();
        open.openForRead(new Session.OpenRequest((android.app.Activity) null).setCallback(callback));
        final GraphUser[] me = new GraphUser[1];
        Request.executeBatchAsync(Request.newMeRequest(open, new Request.GraphUserCallback() {
            @Override
            public void onCompleted(GraphUser user, com.facebook.Response response) {
                me[0] = user;
            }
        }));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(states.get(0).isClosed());
        assertTrue(states.get(1).isOpened());
        assertEquals("fb42", me[0].getId());
        assertEquals("Jane Doe", me[0].getName());
    }

    @Test
    public void tutorialShowsOnce() {
        Application app = (Application) RuntimeEnvironment.getApplication();
        app.showTutorialScreen();
        app.showTutorialScreen();
        assertEquals(TutorialActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @SuppressWarnings("deprecation")
    @Test
    public void settingsOfferPreferencesAndPages() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CheckBoxPreference notifications = (CheckBoxPreference) settings.findPreference(settings.getString(R.string.preference_key_notification));
        CheckBoxPreference email = (CheckBoxPreference) settings.findPreference(settings.getString(R.string.preference_key_email_confirmation));
        assertTrue(notifications.isChecked() && email.isChecked());
        assertEquals(ApplicationConstants.SETTINGS_FAQ_URL,
                settings.findPreference(settings.getString(R.string.settings_key_faq)).getIntent().getData().toString());
        notifications.setChecked(false);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean(settings.getString(R.string.preference_key_notification), true));
    }

    @Test
    public void doNotShowAgainAnswersAtOnceWithNullDialog() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("pref", true).commit();
        final List<Object> dismissed = new ArrayList<Object>();
        DialogHelper.showDoNotShowAgainDialog(activity, R.string.app_name, R.string.app_name, "pref", new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dismissed.add(dialog);
            }
        });
        assertEquals(1, dismissed.size());
        assertNull(dismissed.get(0));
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

    @Test
    public void smallHelpers() {
        assertEquals("", GCMHelper.getRegistrationId(RuntimeEnvironment.getApplication()));
        assertTrue(CreditCardHelper.luhnTest("4111 1111 1111 1111"));
        assertFalse(CreditCardHelper.luhnTest("4111 1111 1111 1112"));
        assertEquals("Mon", DateFormatHelper.getShortDayName(0));
        assertEquals("Sun", DateFormatHelper.getShortDayName(6));
        assertEquals(0x80FFFFFF, ColorHelper.adjustAlpha(0xFFFFFFFF, 0.5f));
        assertEquals(0xFF000000, ColorHelper.textColorForBackground(0xFFFFFFFF));
        int fill = ColorHelper.colorByDarkeningOrLighteningTo(0xFFFFFFFF, 0.9f) & 0xFF;
        int border = ColorHelper.colorByDarkeningOrLighteningTo(0xFFFFFFFF, 0.72f) & 0xFF;
        assertTrue(fill < border && border < 0xFF);
    }
}
