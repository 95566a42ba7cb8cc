/*
 * Fetches one page of a device's push messages and turns the JSON answer into a
 * GetAndroidMessagesResponse. The gym, device and page are fixed when the task is created, so an
 * instance always asks for the same page. doRequest packs them into name/value pairs,
 * HttpUtil.buildFullUri joins them with the messages URI template, and the JSON object that comes
 * back goes to GetAndroidMessagesResponseFactory.
 */
package com.weldaza.fma.server.api.json;

import com.weldaza.fma.constants.ServerApiConstants;
import com.weldaza.fma.model.GetAndroidMessagesResponse;
import com.weldaza.fma.server.AsyncJsonServerRequestTask;
import com.weldaza.fma.server.api.json.factories.GetAndroidMessagesResponseFactory;
import com.weldaza.fma.util.HttpUtil;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * One page (0-based) of the push messages a device got from a gym.
 */
public class AsyncGetAndroidMessagesRequest extends AsyncJsonServerRequestTask<GetAndroidMessagesResponse> {
    private final String gymId, deviceId;
    private final int page;

    public AsyncGetAndroidMessagesRequest(String tag, String gymId, String deviceId, int page) {
        super(tag);
        this.gymId = gymId;
        this.deviceId = deviceId;
        this.page = page;
    }

    @Override
    protected GetAndroidMessagesResponse doRequest() throws Exception {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("gym_id", gymId));
        params.add(new BasicNameValuePair("device_id", deviceId));
        // The page goes out as decimal text, e.g. page 2 is sent as "2".
        params.add(new BasicNameValuePair("page", String.valueOf(page)));
        // If getResultObject yields null, the factory returns null, so the caller gets a null
        // response instead of an exception.
        return GetAndroidMessagesResponseFactory.getFactory().create(
                getResultObject(HttpUtil.buildFullUri("", ServerApiConstants.GCM_GET_MESSAGES_URI_TEMPLATE, params)));
    }
}
