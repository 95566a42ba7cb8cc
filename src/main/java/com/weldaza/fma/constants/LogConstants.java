package com.weldaza.fma.constants;

/**
 * Switches debug logging on for the whole application.
 */
public class LogConstants {

    // Guards every Log.d call: if (LogConstants.DEBUG) Log.d(TAG, ...)
    public static final boolean DEBUG = false;
}
