/*
 * Redeems a perk over the Perkville JSON API. The constructor keeps the ids and the email, and
 * doRequest posts them to a business-specific path. It then parses the reply with the
 * redeem-points factory.
 */
package com.weldaza.fma.server.api.json.perkville;

import com.weldaza.fma.constants.ServerApiConstants;
import com.weldaza.fma.model.PKVRedeemPointsResponse;
import com.weldaza.fma.server.AsyncPerkvilleRequestTask;
import com.weldaza.fma.server.api.json.factories.PKVResponseFactory;

/**
 * Redeems a perk for a client's points at a location, which gives the client a voucher.
 */
public class AsyncPerkvilleRedeemPointsRequest extends AsyncPerkvilleRequestTask<PKVRedeemPointsResponse> {
    private final String email, perkId, locationId, businessId;

    public AsyncPerkvilleRedeemPointsRequest(String tag, String email, String perkId, String locationId, String businessId,
                                             String username, String password) {
        super(tag, username, password);
        this.email = email;
        this.perkId = perkId;
        this.locationId = locationId;
        this.businessId = businessId;
    }

    @Override
    protected PKVRedeemPointsResponse doRequest() throws Exception {
        // Only businessId goes into the path; email, perk_id and location_id go to post as
        // alternating name and value arguments, so adding a field means adding both a name and its
        // value in that order.
        return PKVResponseFactory.getRedeemPointsFactory().create(post(String.format(ServerApiConstants.PKV_METHOD_REDEEM_PERK, businessId),
                "email", email, "perk_id", perkId, "location_id", locationId));
    }
}
