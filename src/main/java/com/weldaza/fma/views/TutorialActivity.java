/*
 * Shows a single static tutorial layout whose close button finishes the activity, returning to the
 * screen that started it.
 */
package com.weldaza.fma.views;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.weldaza.fma.R;

/**
 * One page explaining the main screen, shown once by Application.showTutorialScreen(). The button
 * closes it.
 */
public class TutorialActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        // The layout must contain tutorial_close.
        findViewById(R.id.tutorial_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
