/*
 * Gives subclasses typed access to the app's Application object and opens a Flurry session for
 * each period between onStart and onStop.
 */
package com.weldaza.fma.views;

import android.support.v4.app.FragmentActivity;

import com.flurry.android.FlurryAgent;
import com.weldaza.fma.Application;
import com.weldaza.fma.constants.ApplicationConstants;

/**
 * Base of the full-screen activities outside the main screen. A Flurry session runs while the
 * activity is started.
 */
public class FMAActivity extends FragmentActivity {

    public Application getFMAApplication() {
        return (Application) getApplication();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The session opened here is closed by the matching onStop, so every start is paired with
        // an end.
        FlurryAgent.onStartSession(this, ApplicationConstants.FLURRY_API_KEY);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
