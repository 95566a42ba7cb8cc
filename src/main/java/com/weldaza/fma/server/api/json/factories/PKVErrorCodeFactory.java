/*
 * Decodes one entry of an answer's errors array. Both values are kept as text, so a numeric code
 * such as 404 is stored as "404". PKVResponseFactory attaches the list of these to every response
 * it builds.
 */
package com.weldaza.fma.server.api.json.factories;

import com.weldaza.fma.model.PKVErrorCode;

import org.json.JSONObject;

public class PKVErrorCodeFactory implements ModelFactory<PKVErrorCode> {
    private static final String CODE_JSON_FIELD = "code";
    private static final String MESSAGE_JSON_FIELD = "message";

    private static PKVErrorCodeFactory factory = new PKVErrorCodeFactory();

    public static PKVErrorCodeFactory getFactory() {
        return factory;
    }

    @Override
    public PKVErrorCode create(JSONObject json) {
        if (json == null) return null;
        PKVErrorCode model = new PKVErrorCode();
        model.setCode(FactoryUtil.getString(json, CODE_JSON_FIELD));
        model.setMessage(FactoryUtil.getString(json, MESSAGE_JSON_FIELD));
        return model;
    }
}
