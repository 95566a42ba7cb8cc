/*
 * Sends a client's email, first name, last name and location id to the add-client method of one
 * business, then decodes the answer's success flag and errors. The business id goes into the path
 * and the other values go into the posted fields.
 */
package com.weldaza.fma.server.api.json.perkville;

import com.weldaza.fma.constants.ServerApiConstants;
import com.weldaza.fma.model.PKVAddClientResponse;
import com.weldaza.fma.server.AsyncPerkvilleRequestTask;
import com.weldaza.fma.server.api.json.factories.PKVResponseFactory;

/**
 * Connects a client (by email) to the business at a location.
 */
public class AsyncPerkvilleAddClientRequest extends AsyncPerkvilleRequestTask<PKVAddClientResponse> {
    private final String email, firstName, lastName, locationId, businessId;

    public AsyncPerkvilleAddClientRequest(String tag, String email, String firstName, String lastName, String locationId,
                                          String businessId, String username, String password) {
        super(tag, username, password);
        this.email = email;
        this.firstName = firstName;
        this.lastName = lastName;
        this.locationId = locationId;
        this.businessId = businessId;
    }

    @Override
    protected PKVAddClientResponse doRequest() throws Exception {
        // After the path, post takes field names and values in turn: email, first_name, last_name,
        // then location_id.
        return PKVResponseFactory.getAddClientFactory().create(post(String.format(ServerApiConstants.PKV_METHOD_ADD_CLIENT, businessId),
                "email", email, "first_name", firstName, "last_name", lastName, "location_id", locationId));
    }
}
