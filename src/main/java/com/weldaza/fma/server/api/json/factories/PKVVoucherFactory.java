/*
 * Flattens a voucher and its nested perk and location objects into one PKVVoucher holding the
 * code, the status text, the expiry date, the perk title and the location name. The status stays
 * as the server's text and is not mapped to a type. PKVResponseFactory uses this factory for the
 * "expanded" list of a voucher answer.
 */
package com.weldaza.fma.server.api.json.factories;

import com.weldaza.fma.model.PKVVoucher;

import org.json.JSONObject;

/**
 * A voucher with its perk and location expanded inline.
 */
public class PKVVoucherFactory implements ModelFactory<PKVVoucher> {
    private static final String VOUCHER_CODE_JSON_FIELD = "voucher_code";
    private static final String STATUS_JSON_FIELD = "status";
    private static final String EXPIRATION_DATE_JSON_FIELD = "expiration_date";
    private static final String PERK_JSON_FIELD = "perk";
    private static final String PERK_TITLE_JSON_FIELD = "title";
    private static final String LOCATION_JSON_FIELD = "location";
    private static final String LOCATION_NAME_JSON_FIELD = "name";

    private static PKVVoucherFactory factory = new PKVVoucherFactory();

    public static PKVVoucherFactory getFactory() {
        return factory;
    }

    @Override
    public PKVVoucher create(JSONObject json) {
        if (json == null) return null;
        PKVVoucher model = new PKVVoucher();
        model.setVoucherCode(FactoryUtil.getString(json, VOUCHER_CODE_JSON_FIELD));
        model.setVoucherStatus(FactoryUtil.getString(json, STATUS_JSON_FIELD));
        // An expiry date that cannot be read leaves expireDate null instead of failing the whole
        // voucher.
        model.setExpireDate(FactoryUtil.getDate(json, EXPIRATION_DATE_JSON_FIELD));
        // Nested objects are optional. When perk or location is missing or not an object, its
        // title or name stays unset and nothing fails on a null.
        JSONObject perk = json.optJSONObject(PERK_JSON_FIELD);
        if (perk != null) {
            model.setPerkTitle(FactoryUtil.getString(perk, PERK_TITLE_JSON_FIELD));
        }
        JSONObject location = json.optJSONObject(LOCATION_JSON_FIELD);
        if (location != null) {
            model.setLocationName(FactoryUtil.getString(location, LOCATION_NAME_JSON_FIELD));
        }
        return model;
    }
}
