/*
 * Maps one link object to an ExtraLink with its url and label, both as plain text; ContactFactory
 * uses it for each extra_links entry. Neither value is checked, so a missing url gives a link
 * whose url is null.
 */
package com.weldaza.fma.server.api.json.factories;

import com.weldaza.fma.model.ExtraLink;

import org.json.JSONObject;

public class ExtraLinkFactory implements ModelFactory<ExtraLink> {
    private static final String URL_JSON_FIELD = "url";
    private static final String LABEL_JSON_FIELD = "label";

    private static ExtraLinkFactory factory = new ExtraLinkFactory();

    public static ExtraLinkFactory getFactory() {
        return factory;
    }

    @Override
    public ExtraLink create(JSONObject json) {
        if (json == null) return null;
        ExtraLink model = new ExtraLink();
        model.setUrl(FactoryUtil.getString(json, URL_JSON_FIELD));
        model.setLabel(FactoryUtil.getString(json, LABEL_JSON_FIELD));
        return model;
    }
}
