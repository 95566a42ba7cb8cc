/*
 * Reads typed values out of org.json objects under one shared rule: a missing key and an explicit
 * JSON null both count as absent and give null. This lets callers tell "not sent" apart from false
 * or zero. createList runs the per-item factories and drops every entry they reject. All helpers
 * are static and keep no state.
 */
package com.weldaza.fma.server.api.json.factories;

import com.weldaza.fma.server.api.xml.helpers.SoapResponseParser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;

/**
 * Shared helpers of the JSON factories.
 */
public class FactoryUtil {

    /** Builds every object of the array under key; an absent key gives an empty list. */
    public static <T> ArrayList<T> createList(JSONObject json, String key, ModelFactory<T> factory) {
        // optJSONArray also gives null when the value is not an array, such as a string, and the
        // overload below turns that into an empty list.
        return createList(json.optJSONArray(key), factory);
    }

    /** Builds every object of the array; a null array gives an empty list. */
    public static <T> ArrayList<T> createList(JSONArray array, ModelFactory<T> factory) {
        ArrayList<T> list = new ArrayList<T>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // optJSONObject gives null for entries that are not objects, and every factory
                // returns null for null input, so such entries are dropped and the list can be
                // shorter than the array.
                T model = factory.create(array.optJSONObject(i));
                if (model != null) list.add(model);
            }
        }
        return list;
    }

    /** The string under key, or null when it is missing or JSON null. */
    public static String getString(JSONObject json, String key) {
        // optString turns other value types into text, e.g. 42 becomes "42" and true becomes
        // "true".
        return json.isNull(key) ? null : json.optString(key);
    }

    /** A flag sent as true/false or as a number (above 0 is true); null when missing. */
    public static Boolean getFlag(JSONObject json, String key) {
        // optBoolean accepts true or "true", and the optInt test covers numbers, e.g. 1 gives
        // true, 0 gives false and "yes" gives false.
        return json.isNull(key) ? null : json.optBoolean(key) || json.optInt(key) > 0;
    }

    /** An int sent as a number or numeric string; null when missing or not a number. */
    public static Integer getInteger(JSONObject json, String key) {
        if (json.isNull(key)) return null;
        // Integer.MIN_VALUE marks a value that optInt could not convert, so a sent value equal to
        // it also reads as null. A fractional number such as 3.7 is cut down to 3.
        int value = json.optInt(key, Integer.MIN_VALUE);
        return value == Integer.MIN_VALUE ? null : value;
    }

    /** A date sent as yyyy-MM-ddTHH:mm:ss (or a bare yyyy-MM-dd); null when missing or unreadable. */
    public static Date getDate(JSONObject json, String key) {
        // Only an IllegalArgumentException from the parser becomes null; any other exception
        // reaches the caller.
        try {
            return SoapResponseParser.parseDate(getString(json, key));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
