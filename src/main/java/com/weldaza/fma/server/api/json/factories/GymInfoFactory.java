/*
 * Splits the gym info answer into its gym id and two nested objects: "contact" goes to
 * ContactFactory and "settings" to GymSettingsFactory. AsyncGetGymInfoRequest feeds it the
 * server's object and stores the result.
 */
package com.weldaza.fma.server.api.json.factories;

import com.weldaza.fma.model.GymInfo;

import org.json.JSONObject;

public class GymInfoFactory implements ModelFactory<GymInfo> {
    private static final String GYM_ID_JSON_FIELD = "gym_id";
    private static final String CONTACT_JSON_FIELD = "contact";
    private static final String SETTINGS_JSON_FIELD = "settings";

    private static GymInfoFactory factory = new GymInfoFactory();

    public static GymInfoFactory getFactory() {
        return factory;
    }

    @Override
    public GymInfo create(JSONObject json) {
        if (json == null) return null;
        GymInfo model = new GymInfo();
        model.setGymId(FactoryUtil.getString(json, GYM_ID_JSON_FIELD));
        // optJSONObject gives null when contact is missing or not an object, and ContactFactory
        // then returns null, so a GymInfo can lack a contact.
        model.setContact(ContactFactory.getFactory().create(json.optJSONObject(CONTACT_JSON_FIELD)));
        // Settings take the same route, so a missing or non-object value reaches
        // GymSettingsFactory as null.
        model.setSettings(GymSettingsFactory.getFactory().create(json.optJSONObject(SETTINGS_JSON_FIELD)));
        return model;
    }
}
