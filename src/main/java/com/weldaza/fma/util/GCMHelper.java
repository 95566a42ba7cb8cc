/*
 * Keeps the device's push registration in step with the server. registerDevice first checks the
 * user's notification preference and then compares the stored id's versionCode with the current
 * one. On a mismatch it wipes the id, sets a reset flag and turns the preference off instead of
 * registering. Otherwise a queued job fetches an id if needed, stores it with the version and
 * posts it with client, gym and owner ids. unregisterDevice clears the id synchronously before it
 * queues the push-client and server calls, so getRegistrationId returns "" at once.
 */
package com.weldaza.fma.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.constants.LogConstants;
import com.weldaza.fma.constants.ServerApiConstants;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Push registration: gets a registration id from the push client and registers it, with the
 * client, gym and owner, on the JSON server. The id is kept in "FMAPref" with the app version it
 * was made for; an app update loses it, and the user is then asked at the next start to turn
 * notifications back on. Network work runs on one background thread, in call order.
 */
public class GCMHelper {

    private static final String TAG = GCMHelper.class.getSimpleName();
    private static final String RESET_NOTIFICATION_KEY = "com.weldaza.fma.APPLICATION_RESET_NOTIFICATION_KEY";
    private static final String REGISTRATION_ID_KEY = "com.weldaza.fma.GCM_REGISTRATION_ID";
    private static final String APP_VERSION_KEY = "com.weldaza.fma.GCM_APP_VERSION";
    /**
     * A single worker thread runs register and unregister jobs one at a time in the order they
     * were queued, so the server sees them in call order.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Registers the device for push when notifications are on. clientId is "" for an anonymous
     * user; forceNewRegistration asks the push client for a new id even when one is stored.
     */
    public static void registerDevice(Context context, final String clientId, final boolean forceNewRegistration) {
        final Context appContext = context.getApplicationContext();
        // Defaults to true: notifications count as on until the user switches them off.
        boolean enabled = PreferenceManager.getDefaultSharedPreferences(appContext)
                .getBoolean(appContext.getString(R.string.preference_key_notification), true);
        if (!enabled) {
            return;
        }
        final SharedPreferences prefs = appContext.getSharedPreferences(CredentialsManager.PREFS_NAME, Context.MODE_PRIVATE);
        // Only a stored id with a stale version triggers the reset; a first install has no id and
        // goes on to register. A missing version reads as MIN_VALUE, which differs from any
        // positive versionCode.
        if (prefs.contains(REGISTRATION_ID_KEY) && prefs.getInt(APP_VERSION_KEY, Integer.MIN_VALUE) != getAppVersion(appContext)) {
            if (LogConstants.DEBUG) Log.d(TAG, "App version changed, push registration lost");
            // Turning the preference off makes later registerDevice calls stop at the first check
            // until the user turns notifications on again.
            prefs.edit().remove(REGISTRATION_ID_KEY).putBoolean(RESET_NOTIFICATION_KEY, true).commit();
            PreferenceManager.getDefaultSharedPreferences(appContext).edit()
                    .putBoolean(appContext.getString(R.string.preference_key_notification), false).commit();
            return;
        }
        // The gym id is read on the calling thread before queuing, so the job sends the gym that
        // was current at call time.
        final String gymId = CredentialsManager.getInstance(appContext).getGymId();
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Read inside the job, so an id stored by an earlier queued job is already visible
                // here.
                String registrationId = prefs.getString(REGISTRATION_ID_KEY, "");
                try {
                    if (forceNewRegistration || registrationId.length() == 0) {
                        // register blocks on the network, which is why it runs on the executor; if
                        // it throws, nothing is stored and the failure is only logged.
                        registrationId = GoogleCloudMessaging.getInstance(appContext).register(ApplicationConstants.GCM_PROJECT_ID);
                        prefs.edit().putString(REGISTRATION_ID_KEY, registrationId)
                                .putInt(APP_VERSION_KEY, getAppVersion(appContext)).commit();
                    }
                    List<NameValuePair> params = createParams(registrationId, gymId);
                    // A null clientId is sent as an empty string, the same as an anonymous user.
                    params.add(new BasicNameValuePair("client_id", clientId != null ? clientId : ""));
                    post(ServerApiConstants.GCM_REGISTER_URI_TEMPLATE, params);
                } catch (Exception e) {
                    Log.w(TAG, "registerDevice failed", e);
                }
            }
        });
    }

    /**
     * Forgets the registration id at once and tells the server the device no longer gets pushes.
     */
    public static void unregisterDevice(Context context) {
        final Context appContext = context.getApplicationContext();
        final String registrationId = getRegistrationId(appContext);
        // The id is read before it is removed; APP_VERSION_KEY stays, so a later registerDevice
        // finds no id and fetches a new one.
        appContext.getSharedPreferences(CredentialsManager.PREFS_NAME, Context.MODE_PRIVATE).edit().remove(REGISTRATION_ID_KEY).commit();
        // Nothing was registered for this version, so no network call is made.
        if (registrationId.length() == 0) {
            return;
        }
        final String gymId = CredentialsManager.getInstance(appContext).getGymId();
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    GoogleCloudMessaging.getInstance(appContext).unregister();
                    post(ServerApiConstants.GCM_UNREGISTER_URI_TEMPLATE, createParams(registrationId, gymId));
                } catch (Exception e) {
                    Log.w(TAG, "unregisterDevice failed", e);
                }
            }
        });
    }

    /**
     * The stored registration id, or "" when the device is not registered for this app version.
     */
    public static String getRegistrationId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(CredentialsManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs.getInt(APP_VERSION_KEY, Integer.MIN_VALUE) != getAppVersion(context)) {
            return "";
        }
        return prefs.getString(REGISTRATION_ID_KEY, "");
    }

    /**
     * Fields shared by both requests; a null gym id is sent as "".
     */
    private static List<NameValuePair> createParams(String registrationId, String gymId) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("device_id", registrationId));
        params.add(new BasicNameValuePair("gym_id", gymId != null ? gymId : ""));
        params.add(new BasicNameValuePair("owner_id", ApplicationConstants.OWNER_ID));
        params.add(new BasicNameValuePair("platform", "android"));
        return params;
    }

    private static void post(String relativeUri, List<NameValuePair> params) throws Exception {
        // The response is only logged in debug builds and is not checked; failures reach the
        // caller only as exceptions.
        String response = HttpUtil.executeHttpGetRequest(ApplicationConstants.BASE_JSON_SERVER_URI + relativeUri, "POST",
                params, null, null);
        if (LogConstants.DEBUG) Log.d(TAG, relativeUri + " response=" + response);
    }

    @SuppressWarnings("deprecation")
    private static int getAppVersion(Context context) {
        try {
            // Version of this app's own package; 0 if the lookup throws NameNotFoundException.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
