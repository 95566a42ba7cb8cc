/*
 * Loads one gym's info from the gym URI and saves it in the shared CredentialsManager before
 * returning it. AsyncInitRequest calls doRequest directly to get the same stored result, so the
 * storing step has to stay here and not in a caller.
 */
package com.weldaza.fma.server.api.json;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ServerApiConstants;
import com.weldaza.fma.model.GymInfo;
import com.weldaza.fma.server.AsyncJsonServerRequestTask;
import com.weldaza.fma.server.api.json.factories.GymInfoFactory;

/**
 * Fetches a gym's contact and settings and stores them in the CredentialsManager, where callers
 * read them.
 */
public class AsyncGetGymInfoRequest extends AsyncJsonServerRequestTask<GymInfo> {
    private final String gymId;
    private final CredentialsManager credentialsManager;

    public AsyncGetGymInfoRequest(String tag, String gymId, CredentialsManager credentialsManager) {
        super(tag);
        this.gymId = gymId;
        this.credentialsManager = credentialsManager;
    }

    @Override
    protected GymInfo doRequest() throws Exception {
        // gymId goes into the template through String.format exactly as given.
        GymInfo gymInfo = GymInfoFactory.getFactory().create(getResultObject(String.format(ServerApiConstants.GYM_URI_TEMPLATE, gymId)));
        // Storing comes before the return, so anything that reads the manager after the task ends
        // sees the new info. If the request or parsing throws, the info stored before stays as it
        // was, and a null parse result is stored as null.
        credentialsManager.setGymInfo(gymInfo);
        return gymInfo;
    }
}
