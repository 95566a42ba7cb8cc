/*
 * Empty lifecycle hooks that mirror the Activity callbacks of the same names and signatures, so a
 * subclass overrides only the ones it needs.
 */
package com.weldaza.fma.domain.view;

import android.content.Intent;
import android.os.Bundle;

/**
 * Base of the view domains: logic a screen hands off, with the host's lifecycle forwarded to it.
 * Every hook does nothing here.
 */
public class ViewDomain {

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
