/*
 * Requests the perk list of one business using the account given to the constructor. The JSON
 * answer goes through the shared perks factory, so the success flag, the errors and the perks all
 * come from one object.
 */
package com.weldaza.fma.server.api.json.perkville;

import com.weldaza.fma.constants.ServerApiConstants;
import com.weldaza.fma.model.PKVGetPerksResponse;
import com.weldaza.fma.server.AsyncPerkvilleRequestTask;
import com.weldaza.fma.server.api.json.factories.PKVResponseFactory;

/**
 * The business's perks (ways to earn points and rewards to redeem).
 */
public class AsyncGetPerksRequest extends AsyncPerkvilleRequestTask<PKVGetPerksResponse> {
    private final String businessId;

    public AsyncGetPerksRequest(String tag, String businessId, String username, String password) {
        super(tag, username, password);
        this.businessId = businessId;
    }

    @Override
    protected PKVGetPerksResponse doRequest() throws Exception {
        // businessId is formatted into the method path exactly as given.
        return PKVResponseFactory.getPerksFactory().create(get(String.format(ServerApiConstants.PKV_METHOD_GET_PERKS, businessId)));
    }
}
