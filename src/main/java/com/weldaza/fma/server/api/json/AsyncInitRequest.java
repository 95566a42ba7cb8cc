/*
 * Asks for the owner's gyms and decodes the status, the gyms and the contact. When the status is
 * HAS_EXACTLY_A_GYM it also runs AsyncGetGymInfoRequest inline on the same thread. That inner
 * request's write to CredentialsManager is the only lasting effect besides the returned response,
 * and any exception it throws ends this request too.
 */
package com.weldaza.fma.server.api.json;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ServerApiConstants;
import com.weldaza.fma.model.InitResponse;
import com.weldaza.fma.server.AsyncJsonServerRequestTask;
import com.weldaza.fma.server.api.json.factories.InitResponseFactory;

/**
 * Asks for the owner's gyms. With exactly one gym it also fetches that gym's info and stores it in
 * the CredentialsManager, since the caller goes on with the stored info.
 */
public class AsyncInitRequest extends AsyncJsonServerRequestTask<InitResponse> {
    private final String ownerId;
    private final CredentialsManager credentialsManager;

    public AsyncInitRequest(String tag, String ownerId, CredentialsManager credentialsManager) {
        super(tag);
        this.ownerId = ownerId;
        this.credentialsManager = credentialsManager;
    }

    @Override
    protected InitResponse doRequest() throws Exception {
        InitResponse response = InitResponseFactory.getFactory().create(
                getResultObject(String.format(ServerApiConstants.ALL_GYM_URI_TEMPLATE, ownerId)));
        if (response.getStatus() == InitResponse.InitStatus.HAS_EXACTLY_A_GYM) {
            // The contact's gym id wins when a contact came back; otherwise the first listed gym
            // is used, e.g. gyms [{"id":"7"}] with no contact gives "7".
            String gymId = response.getContact() != null ? response.getContact().getGymId() : response.getGyms().get(0).getId();
            // doRequest is called directly, not scheduled, so the gym info is fetched and stored
            // before this method returns; its GymInfo result is dropped because callers read it
            // from the manager.
            new AsyncGetGymInfoRequest(tag, gymId, credentialsManager).doRequest();
        }
        return response;
    }
}
