/*
 * Holds process-wide state for the app. On start it records the package name, version name and
 * default locale in static fields, and keeps the owner's gym list that some caller supplies
 * through setGyms. The selected gym is found by matching the gym id stored in CredentialsManager
 * against that list, and the studio grouping and web-payments flag are derived from it. A
 * first-run tutorial flag shares the CredentialsManager preferences file. setApplicationLanguage
 * pushes the studio locale from the stored MBO settings into the app resources.
 */
package com.weldaza.fma;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.constants.LogConstants;
import com.weldaza.fma.model.Gym;
import com.weldaza.fma.util.CurrencyHelper;
import com.weldaza.fma.views.TutorialActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Application object: holds the gyms of the owner (in memory only), the credentials and the
 * process-wide values put in the User-Agent.
 */
public class Application extends android.app.Application {

    private static final String TAG = Application.class.getSimpleName();
    private static final String TUTORIAL_SHOWN_KEY = "com.weldaza.fma.TUTORIAL_SHOWN";

    // Read when the User-Agent is built, so they are set in onCreate before any request
    public static String PACKAGE_NAME;
    public static String APP_VERSION;
    public static String LOCALE;

    private List<Gym> gyms;

    @Override
    public void onCreate() {
        super.onCreate();
        PACKAGE_NAME = getPackageName();
        try {
            // Looks up this app's own package, so NameNotFoundException is not expected here; if
            // it occurs, the empty string keeps APP_VERSION non-null after onCreate.
            APP_VERSION = getPackageManager().getPackageInfo(PACKAGE_NAME, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            APP_VERSION = "";
        }
        // Locale.toString gives forms such as "en_US". It is set only here, so it keeps the
        // default locale at process start even after setApplicationLanguage changes the resources.
        LOCALE = Locale.getDefault().toString();
    }

    public CredentialsManager getCredentialsManager() {
        // getInstance resolves the application context, so every caller gets the same shared
        // store.
        return CredentialsManager.getInstance(this);
    }

    /**
     * A new map on every call, holding the owner and the chosen gym; callers add their own keys.
     */
    public Map<String, String> getFlurryParameters() {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("ownerID", ApplicationConstants.OWNER_ID);
        // When no gym is chosen the gymID key is left out of the map rather than put with a null
        // value.
        String gymId = getCredentialsManager().getGymId();
        if (gymId != null) {
            parameters.put("gymID", gymId);
        }
        return parameters;
    }

    public List<Gym> getGyms() {
        // Null until setGyms is called. The list is not persisted, so it is null again in a new
        // process and callers must handle that.
        return gyms;
    }

    public void setGyms(List<Gym> gyms) {
        this.gyms = gyms;
    }

    /**
     * The loaded gym whose id is the stored gym id, or null.
     */
    public Gym getSelectedGym() {
        String gymId = getCredentialsManager().getGymId();
        // Returns null both before the list is loaded and when no gym id is stored. If two gyms
        // share an id, the first in list order wins.
        if (gyms != null && gymId != null) {
            for (Gym gym : gyms) {
                if (gymId.equals(gym.getId())) {
                    return gym;
                }
            }
        }
        return null;
    }

    public boolean hasOneGym() {
        // False when the list is null or empty, as well as when it holds two or more gyms.
        return gyms != null && gyms.size() == 1;
    }

    /**
     * The loaded gyms of the selected gym's studio (the home locations offered at sign-up).
     */
    public List<Gym> getGymsWithSameStudioID() {
        List<Gym> sameStudio = new ArrayList<Gym>();
        Gym selected = getSelectedGym();
        if (selected != null) {
            for (Gym gym : gyms) {
                // Null-safe equality: when the selected gym has a null studio id, it groups with
                // every gym whose studio id is also null. The selected gym itself is always in the
                // result, and the result is an empty list, never null, when nothing is selected.
                if (selected.getStudioID() == null ? gym.getStudioID() == null : selected.getStudioID().equals(gym.getStudioID())) {
                    sameStudio.add(gym);
                }
            }
        }
        return sameStudio;
    }

    /**
     * The selected gym's web payments flag; false when no gym is loaded.
     */
    public boolean isWebPaymentsEnabledForSelectedGym() {
        Gym selected = getSelectedGym();
        // False both when no gym is selected and when the selected gym's flag is off.
        return selected != null && selected.getWebPayments();
    }

    /**
     * Shows the tutorial the first time only.
     */
    public void showTutorialScreen() {
        SharedPreferences prefs = getSharedPreferences(CredentialsManager.PREFS_NAME, MODE_PRIVATE);
        if (!prefs.getBoolean(TUTORIAL_SHOWN_KEY, false)) {
            // The flag is committed synchronously before the activity starts, so a second call,
            // even a quick one, finds it set and does nothing.
            prefs.edit().putBoolean(TUTORIAL_SHOWN_KEY, true).commit();
            Intent intent = new Intent(this, TutorialActivity.class);
            // NEW_TASK is needed because the activity is started from the application context, not
            // from an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Applies the studio locale (e.g. "en_US") to the resources when it differs from the current one.
     */
    @SuppressWarnings("deprecation")
    public void setApplicationLanguage() {
        String localeCode = getCredentialsManager().getLocaleCode();
        // Without MBO settings, or with an empty studio locale, the resources keep their current
        // locale.
        if (localeCode == null || localeCode.length() == 0) {
            return;
        }
        Locale locale = CurrencyHelper.toLocale(localeCode);
        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        // The comparison avoids an updateConfiguration when nothing changed. When it did change,
        // the Configuration returned by getResources is edited in place and then pushed back.
        if (!locale.equals(configuration.locale)) {
            if (LogConstants.DEBUG) Log.d(TAG, "setApplicationLanguage " + locale);
            configuration.locale = locale;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
    }
}
