/*
 * Adds JSON fetching to the request base. A subclass's doRequest calls getResult or
 * getResultObject with a relative path; the path is appended to the JSON base address, fetched
 * with GET, and the result field is unwrapped. An answer without that field throws an
 * ApplicationException carrying its message, and the base task passes that exception to the error
 * callback.
 */
package com.weldaza.fma.server;

import android.util.Log;

import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.constants.LogConstants;
import com.weldaza.fma.constants.ServerApiConstants;
import com.weldaza.fma.exception.ApplicationException;
import com.weldaza.fma.util.HttpUtil;

import org.json.JSONObject;

/**
 * Base of the requests to the JSON server: a success answer is {"result": ...}, an error answer
 * {"message": "..."}, which becomes an ApplicationException.
 */
public abstract class AsyncJsonServerRequestTask<T> extends AsyncServerRequestTask<T> {
    private static final String TAG = AsyncJsonServerRequestTask.class.getSimpleName();

    public AsyncJsonServerRequestTask(String tag) {
        super(tag);
    }

    /** GETs BASE_JSON_SERVER_URI + relativeUri and returns the "result" value. */
    protected Object getResult(String relativeUri) throws Exception {
        String uri = ApplicationConstants.BASE_JSON_SERVER_URI + relativeUri;
        if (LogConstants.DEBUG) Log.d(TAG, "GET " + uri);
        return readResult(HttpUtil.executeHttpGetJSONObjectRequest(uri));
    }

    protected static Object readResult(JSONObject json) throws ApplicationException {
        if (json.has(ServerApiConstants.RESULT_JSON_FIELD)) {
            // For an explicit null result, org.json's opt returns JSONObject.NULL, not Java null.
            return json.opt(ServerApiConstants.RESULT_JSON_FIELD);
        }
        // Uses the text No result when the error answer has no message field.
        throw new ApplicationException(json.optString(ServerApiConstants.MESSAGE_JSON_FIELD, "No result"));
    }

    protected JSONObject getResultObject(String relativeUri) throws Exception {
        Object result = getResult(relativeUri);
        if (result instanceof JSONObject) {
            return (JSONObject) result;
        }
        // Arrays, strings, numbers and JSONObject.NULL all end up here.
        throw new ApplicationException("Unexpected result: " + result);
    }
}
