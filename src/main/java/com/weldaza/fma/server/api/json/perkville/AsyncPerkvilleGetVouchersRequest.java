/*
 * Fetches one client's vouchers over the Perkville JSON API; the base task supplies the
 * credentials and the get call, and this class only fills the request path and picks the parser
 * for the reply.
 */
package com.weldaza.fma.server.api.json.perkville;

import com.weldaza.fma.constants.ServerApiConstants;
import com.weldaza.fma.model.PKVGetVouchersResponse;
import com.weldaza.fma.server.AsyncPerkvilleRequestTask;
import com.weldaza.fma.server.api.json.factories.PKVResponseFactory;

/**
 * A client's vouchers, each with its perk and location expanded.
 */
public class AsyncPerkvilleGetVouchersRequest extends AsyncPerkvilleRequestTask<PKVGetVouchersResponse> {
    private final String businessId, email;

    public AsyncPerkvilleGetVouchersRequest(String tag, String businessId, String email, String username, String password) {
        super(tag, username, password);
        this.businessId = businessId;
        this.email = email;
    }

    @Override
    protected PKVGetVouchersResponse doRequest() throws Exception {
        // businessId fills the first format slot of the path template and email the second, so
        // their order must match the template's placeholders; the raw body goes straight to the
        // vouchers factory.
        return PKVResponseFactory.getVouchersFactory().create(
                get(String.format(ServerApiConstants.PKV_METHOD_GET_VOUCHERS_WITH_EMAIL, businessId, email)));
    }
}
