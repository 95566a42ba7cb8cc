package com.weldaza.fma.server.api.json.factories;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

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
}
