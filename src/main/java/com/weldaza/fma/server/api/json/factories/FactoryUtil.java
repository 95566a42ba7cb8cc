package com.weldaza.fma.server.api.json.factories;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Shared helpers of the JSON factories.
 */
public class FactoryUtil {

    /** Builds every object of the array under key; an absent key gives an empty list. */
    public static <T> ArrayList<T> createList(JSONObject json, String key, ModelFactory<T> factory) {
        ArrayList<T> list = new ArrayList<T>();
        JSONArray array = json.optJSONArray(key);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                T model = factory.create(array.optJSONObject(i));
                if (model != null) list.add(model);
            }
        }
        return list;
    }

    /** The string under key, or null when it is missing or JSON null. */
    public static String getString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    /** A flag sent as true/false or as a number (above 0 is true); null when missing. */
    public static Boolean getFlag(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optBoolean(key) || json.optInt(key) > 0;
    }

    /** An int sent as a number or numeric string; null when missing or not a number. */
    public static Integer getInteger(JSONObject json, String key) {
        if (json.isNull(key)) return null;
        int value = json.optInt(key, Integer.MIN_VALUE);
        return value == Integer.MIN_VALUE ? null : value;
    }

    /** A date sent as yyyy-MM-ddTHH:mm:ss (or a bare yyyy-MM-dd); null when missing or unreadable. */
    public static Date getDate(JSONObject json, String key) {
        String s = getString(json, key);
        if (s == null) return null;
        try {
            return s.length() >= 19 ? new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(s.substring(0, 19))
                    : new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(s);
        } catch (ParseException e) {
            return null;
        }
    }
}
