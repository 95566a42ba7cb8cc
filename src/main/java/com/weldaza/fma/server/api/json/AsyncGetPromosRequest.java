/*
 * Fetches the gym's promotions as a raw result and keeps it only when it is a JSON array.
 * getResult is used here, not getResultObject, because this answer is checked against JSONArray
 * rather than passed to a factory as an object.
 */
package com.weldaza.fma.server.api.json;

import com.weldaza.fma.constants.ServerApiConstants;
import com.weldaza.fma.model.Promo;
import com.weldaza.fma.server.AsyncJsonServerRequestTask;
import com.weldaza.fma.server.api.json.factories.FactoryUtil;
import com.weldaza.fma.server.api.json.factories.PromoFactory;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * The gym's current promotions ("What's hot"); the result is a JSON array of promos.
 */
public class AsyncGetPromosRequest extends AsyncJsonServerRequestTask<ArrayList<Promo>> {
    private final String gymId;

    public AsyncGetPromosRequest(String tag, String gymId) {
        super(tag);
        this.gymId = gymId;
    }

    @Override
    protected ArrayList<Promo> doRequest() throws Exception {
        Object result = getResult(String.format(ServerApiConstants.PROMOS_URI_TEMPLATE, gymId));
        // Any other shape, such as an object or null, is passed on as null, which
        // FactoryUtil.createList turns into an empty list, so this request never returns null.
        return FactoryUtil.createList(result instanceof JSONArray ? (JSONArray) result : null, PromoFactory.getFactory());
    }
}
