// Stand-in for the Facebook Android SDK 3.x class com.facebook.UiLifecycleHelper (sign-in service not available here).
// The stand-in session needs no lifecycle tracking, so every hook does nothing.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {
    /**
     * The callback is never stored or called, unlike the SDK helper.
     */
    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
