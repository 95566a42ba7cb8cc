/*
 * Decodes one perk for the list in a perks answer: a numeric id and points, a title, a type text
 * and an active flag. id and points use FactoryUtil.getInteger and the flag uses
 * FactoryUtil.getFlag, so each is null when not sent.
 */
package com.weldaza.fma.server.api.json.factories;

import com.weldaza.fma.model.Perk;

import org.json.JSONObject;

public class PerkFactory implements ModelFactory<Perk> {
    private static final String ID_JSON_FIELD = "id";
    private static final String TITLE_JSON_FIELD = "title";
    private static final String POINTS_JSON_FIELD = "points";
    private static final String PERK_TYPE_JSON_FIELD = "perk_type";
    private static final String ACTIVE_JSON_FIELD = "active";

    private static PerkFactory factory = new PerkFactory();

    public static PerkFactory getFactory() {
        return factory;
    }

    @Override
    public Perk create(JSONObject json) {
        if (json == null) return null;
        Perk model = new Perk();
        model.setId(FactoryUtil.getInteger(json, ID_JSON_FIELD));
        model.setTitle(FactoryUtil.getString(json, TITLE_JSON_FIELD));
        model.setPoints(FactoryUtil.getInteger(json, POINTS_JSON_FIELD));
        model.setType(FactoryUtil.getString(json, PERK_TYPE_JSON_FIELD));
        // The flag accepts true or any number above zero, e.g. "active": 1 gives true.
        model.setActive(FactoryUtil.getFlag(json, ACTIVE_JSON_FIELD));
        return model;
    }
}
