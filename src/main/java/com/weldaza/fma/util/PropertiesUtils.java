/*
 * Lazily loads one Properties object from the class path under a class-wide lock and serves typed
 * lookups from it, trimming every value before it is returned or parsed.
 */
package com.weldaza.fma.util;

import android.util.Log;

import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the application settings from the class-path resource /fma.properties, loaded once.
 * A missing key gives the default: "" for strings, false for booleans.
 */
public class PropertiesUtils {

    private static final String TAG = PropertiesUtils.class.getSimpleName();
    private static final String PROPERTIES_RESOURCE = "/fma.properties";
    /**
     * Set once and never reloaded; if the resource is missing or unreadable it stays an empty or
     * partly filled Properties, and lookups fall back to defaults.
     */
    private static Properties properties;

    private static synchronized Properties getProperties() {
        if (properties == null) {
            properties = new Properties();
            InputStream in = PropertiesUtils.class.getResourceAsStream(PROPERTIES_RESOURCE);
            try {
                // A null stream means the resource is absent; every lookup then returns its
                // default.
                if (in != null) {
                    properties.load(in);
                    in.close();
                }
            } catch (Exception e) {
                Log.e(TAG, "Cannot read " + PROPERTIES_RESOURCE, e);
            }
        }
        return properties;
    }

    public static String getStringProperty(String key) {
        return getStringProperty(key, "");
    }

    public static String getStringProperty(String key, String defaultValue) {
        String value = getProperties().getProperty(key);
        // Trimming lets " true " parse as true and " 1.5 " as 1.5.
        return value != null ? value.trim() : defaultValue;
    }

    public static boolean getBooleanProperty(String key) {
        // parseBoolean ignores case, and anything other than "true" is false, so "yes" gives
        // false.
        return Boolean.parseBoolean(getStringProperty(key, "false"));
    }

    public static float getFloatProperty(String key, float defaultValue) {
        try {
            // A malformed value such as "1,5" falls back to defaultValue instead of throwing.
            return Float.parseFloat(getStringProperty(key, String.valueOf(defaultValue)));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
