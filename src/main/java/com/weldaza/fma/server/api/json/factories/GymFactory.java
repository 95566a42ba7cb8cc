/*
 * Decodes one entry of the owner's gym list. Text values go through FactoryUtil.getString.
 * location_id and web_payments are read only when present, so a missing key leaves the Gym's own
 * default instead of storing 0 or false.
 */
package com.weldaza.fma.server.api.json.factories;

import com.weldaza.fma.model.Gym;

import org.json.JSONObject;

public class GymFactory implements ModelFactory<Gym> {
    private static final String ID_JSON_FIELD = "id";
    private static final String STUDIO_JSON_FIELD = "studio";
    private static final String COUNTRY_JSON_FIELD = "country";
    private static final String STATE_JSON_FIELD = "state";
    private static final String LOCATION_ID_JSON_FIELD = "location_id";
    private static final String STUDIO_ID_JSON_FIELD = "studio_id";
    private static final String WEB_PAYMENTS_JSON_FIELD = "web_payments";

    private static GymFactory factory = new GymFactory();

    public static GymFactory getFactory() {
        return factory;
    }

    @Override
    public Gym create(JSONObject json) {
        if (json == null) return null;
        Gym model = new Gym();
        model.setId(FactoryUtil.getString(json, ID_JSON_FIELD));
        model.setStudio(FactoryUtil.getString(json, STUDIO_JSON_FIELD));
        model.setCountry(FactoryUtil.getString(json, COUNTRY_JSON_FIELD));
        model.setState(FactoryUtil.getString(json, STATE_JSON_FIELD));
        if (!json.isNull(LOCATION_ID_JSON_FIELD)) {
            // optInt falls back to 0 for a value that is not a number, so a non-numeric location
            // id is stored as 0.
            model.setLocationID(json.optInt(LOCATION_ID_JSON_FIELD));
        }
        model.setStudioID(FactoryUtil.getString(json, STUDIO_ID_JSON_FIELD));
        if (!json.isNull(WEB_PAYMENTS_JSON_FIELD)) {
            // Only a number above zero counts as enabled, e.g. 1 gives true and 0 gives false.
            model.setWebPayments(json.optInt(WEB_PAYMENTS_JSON_FIELD) > 0);
        }
        return model;
    }
}
