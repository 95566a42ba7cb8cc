/*
 * Base activity that answers a lookup of the platform's up view with the support toolbar's
 * navigation button, so code that restyles android:id/up still gets a view.
 */
package com.weldaza.fma.views;

import android.content.res.Resources;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;

import com.weldaza.fma.R;

/**
 * Base of the activities with the support action bar (the main screen).
 */
public class FMAActionBarActivity extends ActionBarActivity {

    /**
     * The platform's home "up" view (android:id/up) is looked up to restyle it. The support action
     * bar has no such view and draws that button in its toolbar instead, so the lookup is answered
     * with the toolbar's navigation button.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T findViewById(int id) {
        T view = super.findViewById(id);
        // The fallback runs only when the normal lookup found nothing. The id != 0 check is needed
        // because getIdentifier returns 0 when no such resource exists, and a lookup of id 0 must
        // not match then.
        if (view == null && id != 0 && id == Resources.getSystem().getIdentifier("up", "id", "android")) {
            View actionBar = super.findViewById(R.id.action_bar);
            if (actionBar instanceof Toolbar) {
                Toolbar toolbar = (Toolbar) actionBar;
                for (int i = 0; i < toolbar.getChildCount(); i++) {
                    View child = toolbar.getChildAt(i);
                    // The navigation button is the ImageButton child whose drawable is the same
                    // object the toolbar holds as its navigation icon. With no such child, or no
                    // Toolbar under action_bar, null is returned.
                    if (child instanceof ImageButton && ((ImageButton) child).getDrawable() == toolbar.getNavigationIcon()) {
                        return (T) child;
                    }
                }
            }
        }
        return view;
    }
}
