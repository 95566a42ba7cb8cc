// Stand-in for the Google Play Services push client com.google.android.gms.gcm.GoogleCloudMessaging (not available
// here): registering makes a new random registration id; nothing is ever delivered.
package com.google.android.gms.gcm;

import android.content.Context;

import java.util.UUID;

public class GoogleCloudMessaging {
    private GoogleCloudMessaging() {
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String register(String... senderIds) {
        // No network call and no IOException here, unlike the library.
        return "stub-" + (senderIds.length > 0 ? senderIds[0] : "") + "-" + UUID.randomUUID();
    }

    public void unregister() {
    }
}
