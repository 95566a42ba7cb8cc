/*
 * Turns one push message object into an AndroidMessage with a title, text and date. A missing key
 * leaves its property null, and a date that FactoryUtil.getDate cannot read also gives null
 * instead of failing the whole message.
 */
package com.weldaza.fma.server.api.json.factories;

import com.weldaza.fma.model.AndroidMessage;

import org.json.JSONObject;

public class AndroidMessageFactory implements ModelFactory<AndroidMessage> {
    private static final String TITLE_JSON_FIELD = "title";
    private static final String MESSAGE_JSON_FIELD = "message";
    private static final String DATE_JSON_FIELD = "date";

    /**
     * Created once, up front; the factory holds no per-call state, so this one instance serves
     * every caller.
     */
    private static AndroidMessageFactory factory = new AndroidMessageFactory();

    public static AndroidMessageFactory getFactory() {
        return factory;
    }

    @Override
    public AndroidMessage create(JSONObject json) {
        if (json == null) return null;
        AndroidMessage model = new AndroidMessage();
        model.setTitle(FactoryUtil.getString(json, TITLE_JSON_FIELD));
        model.setMessage(FactoryUtil.getString(json, MESSAGE_JSON_FIELD));
        model.setDate(FactoryUtil.getDate(json, DATE_JSON_FIELD));
        return model;
    }
}
