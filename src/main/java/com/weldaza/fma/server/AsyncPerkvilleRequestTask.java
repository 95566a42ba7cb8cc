/*
 * Adds authenticated calls to the loyalty-points API. get and post append a relative path to the
 * API's base address and send the stored user name and password with every request. Subclasses
 * call them from doRequest and read the returned JSON themselves; this class does not check the
 * success or errors fields.
 */
package com.weldaza.fma.server;

import android.util.Log;

import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.constants.LogConstants;
import com.weldaza.fma.util.HttpUtil;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the loyalty-points (Perkville) requests: Basic auth with the business's user and
 * password, form-encoded POSTs, JSON answers {"success": ..., "errors": [...]}.
 */
public abstract class AsyncPerkvilleRequestTask<T> extends AsyncServerRequestTask<T> {
    private static final String TAG = AsyncPerkvilleRequestTask.class.getSimpleName();

    /**
     * Set once at construction and reused for every call the task makes.
     */
    private final String username, password;

    public AsyncPerkvilleRequestTask(String tag, String username, String password) {
        super(tag);
        this.username = username;
        this.password = password;
    }

    protected JSONObject get(String relativeUri) throws Exception {
        if (LogConstants.DEBUG) Log.d(TAG, "GET " + relativeUri);
        return HttpUtil.executeHttpGetJSONObjectRequest(ApplicationConstants.PKV_API_URI + relativeUri, username, password);
    }

    /** POSTs the form fields, given as name, value, name, value... */
    protected JSONObject post(String relativeUri, String... nameValues) throws Exception {
        if (LogConstants.DEBUG) Log.d(TAG, "POST " + relativeUri);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Walks the arguments in pairs; an odd trailing name has no value and is dropped, e.g. (a,
        // 1, b) sends only a=1.
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            params.add(new BasicNameValuePair(nameValues[i], nameValues[i + 1]));
        }
        // The same HttpUtil entry point as get, with the method and the form fields added.
        return HttpUtil.executeHttpGetJSONObjectRequest(ApplicationConstants.PKV_API_URI + relativeUri, "POST", params, username, password);
    }
}
