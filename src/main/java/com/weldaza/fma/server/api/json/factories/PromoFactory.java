/*
 * Turns one promotion object into a Promo with its title, description and link, all as text;
 * AsyncGetPromosRequest maps the whole array through it. A missing key leaves its property null.
 */
package com.weldaza.fma.server.api.json.factories;

import com.weldaza.fma.model.Promo;

import org.json.JSONObject;

public class PromoFactory implements ModelFactory<Promo> {
    private static final String TITLE_JSON_FIELD = "title";
    private static final String DESCRIPTION_JSON_FIELD = "description";
    private static final String URL_JSON_FIELD = "url";

    private static PromoFactory factory = new PromoFactory();

    public static PromoFactory getFactory() {
        return factory;
    }

    @Override
    public Promo create(JSONObject json) {
        if (json == null) return null;
        Promo model = new Promo();
        model.setTitle(FactoryUtil.getString(json, TITLE_JSON_FIELD));
        model.setDescription(FactoryUtil.getString(json, DESCRIPTION_JSON_FIELD));
        model.setUrl(FactoryUtil.getString(json, URL_JSON_FIELD));
        return model;
    }
}
