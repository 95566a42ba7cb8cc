package com.weldaza.fma.views;

import android.support.v7.app.ActionBarActivity;

import com.weldaza.fma.Application;

/**
 * Base of the activities with the support action bar (the main screen).
 */
public class FMAActionBarActivity extends ActionBarActivity {

    public Application getFMAApplication() {
        return (Application) getApplication();
    }
}
