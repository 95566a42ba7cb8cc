/*
 * Shared decoding for the loyalty-points answers, built as a template. create does the null check
 * and fills in the common success flag and error list. The subclass hook newResponse supplies the
 * right response type with its own payload already filled in. Four singletons that keep no state
 * cover the perks, vouchers, add-client and redeem-points answers, and callers reach them through
 * the static getters.
 */
package com.weldaza.fma.server.api.json.factories;

import com.weldaza.fma.model.PKVAddClientResponse;
import com.weldaza.fma.model.PKVBaseResponse;
import com.weldaza.fma.model.PKVGetPerksResponse;
import com.weldaza.fma.model.PKVGetVouchersResponse;
import com.weldaza.fma.model.PKVRedeemPointsResponse;

import org.json.JSONObject;

/**
 * Builds the loyalty-points answers: {"success": true|false, "errors": [{"code", "message"}], ...}
 * plus each answer's own payload ("perks", "expanded").
 */
public abstract class PKVResponseFactory<T extends PKVBaseResponse> implements ModelFactory<T> {
    private static final String SUCCESS_JSON_FIELD = "success";
    private static final String ERRORS_JSON_FIELD = "errors";
    private static final String PERKS_JSON_FIELD = "perks";
    private static final String EXPANDED_JSON_FIELD = "expanded";

    /**
     * Called only after the null check, so implementations may assume json is non-null. They must
     * return a fresh, non-null model, because create sets fields on it next.
     */
    protected abstract T newResponse(JSONObject json);

    @Override
    public T create(JSONObject json) {
        if (json == null) return null;
        T model = newResponse(json);
        // A missing success key reads as false, so an answer without the flag counts as failed.
        model.setSuccess(json.optBoolean(SUCCESS_JSON_FIELD));
        // A missing errors array gives an empty list, not null.
        model.setErrors(FactoryUtil.createList(json, ERRORS_JSON_FIELD, PKVErrorCodeFactory.getFactory()));
        return model;
    }

    /**
     * Perk answers carry their perks under "perks", and each entry goes through PerkFactory.
     */
    private static PKVResponseFactory<PKVGetPerksResponse> getPerksFactory = new PKVResponseFactory<PKVGetPerksResponse>() {
        @Override
        protected PKVGetPerksResponse newResponse(JSONObject json) {
            PKVGetPerksResponse model = new PKVGetPerksResponse();
            model.setPerks(FactoryUtil.createList(json, PERKS_JSON_FIELD, PerkFactory.getFactory()));
            return model;
        }
    };

    private static PKVResponseFactory<PKVGetVouchersResponse> getVouchersFactory = new PKVResponseFactory<PKVGetVouchersResponse>() {
        @Override
        protected PKVGetVouchersResponse newResponse(JSONObject json) {
            PKVGetVouchersResponse model = new PKVGetVouchersResponse();
            // The voucher list sits under "expanded", and PKVVoucherFactory decodes each voucher.
            model.setExpanded(FactoryUtil.createList(json, EXPANDED_JSON_FIELD, PKVVoucherFactory.getFactory()));
            return model;
        }
    };

    /**
     * Add-client and redeem-points answers carry nothing beyond success and errors, so their hooks
     * only create the object.
     */
    private static PKVResponseFactory<PKVAddClientResponse> addClientFactory = new PKVResponseFactory<PKVAddClientResponse>() {
        @Override
        protected PKVAddClientResponse newResponse(JSONObject json) {
            return new PKVAddClientResponse();
        }
    };

    private static PKVResponseFactory<PKVRedeemPointsResponse> redeemPointsFactory = new PKVResponseFactory<PKVRedeemPointsResponse>() {
        @Override
        protected PKVRedeemPointsResponse newResponse(JSONObject json) {
            return new PKVRedeemPointsResponse();
        }
    };

    public static PKVResponseFactory<PKVGetPerksResponse> getPerksFactory() {
        return getPerksFactory;
    }

    public static PKVResponseFactory<PKVGetVouchersResponse> getVouchersFactory() {
        return getVouchersFactory;
    }

    public static PKVResponseFactory<PKVAddClientResponse> getAddClientFactory() {
        return addClientFactory;
    }

    public static PKVResponseFactory<PKVRedeemPointsResponse> getRedeemPointsFactory() {
        return redeemPointsFactory;
    }
}
