/*
 * Builds the settings screen from the preferences XML, attaches view intents to its three link
 * entries, and acts on the notification switch. The change listener is registered in onResume and
 * removed in onPause, so preference writes are only acted on while the screen is in front.
 */
package com.weldaza.fma.views;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.util.GCMHelper;

/**
 * Settings: push notifications on/off (registers or unregisters the device), email confirmations
 * on/off, and the terms of service, FAQ and privacy pages. The values live in the default
 * preferences.
 */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings_title);
        addPreferencesFromResource(R.xml.preferences_settings);
        setLink(R.string.settings_key_tos, ApplicationConstants.SETTINGS_TOS_URL);
        setLink(R.string.settings_key_faq, ApplicationConstants.SETTINGS_FAQ_URL);
        setLink(R.string.settings_key_privacy, ApplicationConstants.SETTINGS_PRIVACY_URL);
    }

    @SuppressWarnings("deprecation")
    private void setLink(int keyResourceId, String url) {
        // The key string must name an entry in preferences_settings. Tapping that entry starts the
        // intent, which opens the URL in whatever app handles ACTION_VIEW.
        findPreference(getString(keyResourceId)).setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onResume() {
        super.onResume();
        // The unregister in onPause undoes this, so the activity is not left listening after it
        // leaves the front.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Only the notification key is handled here. Every other setting, such as email
        // confirmations, is only stored.
        if (getString(R.string.preference_key_notification).equals(key)) {
            // The value is read with a default of true, so a missing value counts as on and
            // registers the device.
            if (preferences.getBoolean(key, true)) {
                String clientId = CredentialsManager.getInstance(this).getClientId();
                // With no signed-in client the client id is null, and "" is passed in its place.
                GCMHelper.registerDevice(this, clientId != null ? clientId : "", false);
            } else {
                GCMHelper.unregisterDevice(this);
            }
        }
    }
}
