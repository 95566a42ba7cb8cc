/*
 * Looks up a client's balance by business and email. It checks the success flag itself instead of
 * using PKVResponseFactory, so a refusal becomes an exception and not a response object. On
 * success, only the "connection" object is decoded.
 */
package com.weldaza.fma.server.api.json.perkville;

import com.weldaza.fma.constants.ServerApiConstants;
import com.weldaza.fma.exception.ApplicationException;
import com.weldaza.fma.model.PKVEntity;
import com.weldaza.fma.server.AsyncPerkvilleRequestTask;
import com.weldaza.fma.server.api.json.factories.PKVEntityFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A client's connection to the business with its point balance. A client that is not connected
 * (or any other refusal) arrives as an ApplicationException with the server's message.
 */
public class AsyncPerkvilleGetBalanceRequest extends AsyncPerkvilleRequestTask<PKVEntity> {
    private final String businessId, email;

    public AsyncPerkvilleGetBalanceRequest(String tag, String businessId, String email, String username, String password) {
        super(tag, username, password);
        this.businessId = businessId;
        this.email = email;
    }

    @Override
    protected PKVEntity doRequest() throws Exception {
        JSONObject json = get(String.format(ServerApiConstants.PKV_METHOD_GET_BALANCE_WITH_EMAIL, businessId, email));
        // A missing success flag counts as failure, so an answer without it also throws.
        if (!json.optBoolean("success")) {
            JSONArray errors = json.optJSONArray("errors");
            // Only the first error is used. A missing or empty errors array, or a first entry that
            // is not an object, falls back to "Not connected".
            JSONObject error = errors == null ? null : errors.optJSONObject(0);
            // An error object with no message gives an exception with an empty message, because
            // optString returns "" for a missing key.
            throw new ApplicationException(error == null ? "Not connected" : error.optString("message"));
        }
        // A missing connection object gives null here, not an exception.
        return PKVEntityFactory.getFactory().create(json.optJSONObject("connection"));
    }
}
