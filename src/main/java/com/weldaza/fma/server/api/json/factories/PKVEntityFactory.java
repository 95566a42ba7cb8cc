/*
 * Reads a client's connection object into a PKVEntity holding the email and the point balance. The
 * balance goes through FactoryUtil.getInteger, so a numeric string such as "150" becomes 150, and
 * a missing or non-numeric value becomes null.
 */
package com.weldaza.fma.server.api.json.factories;

import com.weldaza.fma.model.PKVEntity;

import org.json.JSONObject;

public class PKVEntityFactory implements ModelFactory<PKVEntity> {
    private static final String EMAIL_JSON_FIELD = "email";
    private static final String BALANCE_JSON_FIELD = "balance";

    private static PKVEntityFactory factory = new PKVEntityFactory();

    public static PKVEntityFactory getFactory() {
        return factory;
    }

    @Override
    public PKVEntity create(JSONObject json) {
        if (json == null) return null;
        PKVEntity model = new PKVEntity();
        model.setEmail(FactoryUtil.getString(json, EMAIL_JSON_FIELD));
        model.setBalance(FactoryUtil.getInteger(json, BALANCE_JSON_FIELD));
        return model;
    }
}
