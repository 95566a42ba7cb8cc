/*
 * Sends a RemoveFromWaitlist call for one waitlist entry id and returns an empty response object
 * without reading the reply.
 */
package com.weldaza.fma.server.api.xml;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ServerApiConstants;
import com.weldaza.fma.model.BaseMindBodyResponse;
import com.weldaza.fma.server.AsyncSoapServerRequestTask;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;

import org.w3c.dom.Element;

/**
 * Removes a waitlist entry (RemoveFromWaitlist). Failures come back in the response.
 */
public class AsyncRemoveWaitlistRequest extends AsyncSoapServerRequestTask<SoapMessageBuilder.RemoveFromWaitlistParam, BaseMindBodyResponse> {
    /**
     * Kept as text; it is only parsed to a number when createParams builds the param.
     */
    private final String waitlistEntryID;

    public AsyncRemoveWaitlistRequest(String tag, CredentialsManager credentialsManager, String waitlistEntryID) {
        super(tag, credentialsManager, ServerApiConstants.CLASS_SERVICE_RELATIVE_URI, ServerApiConstants.REMOVE_WAITLIST_SOAP_ACTION);
        this.waitlistEntryID = waitlistEntryID;
    }

    @Override
    protected SoapMessageBuilder.RemoveFromWaitlistParam createParams() throws Exception {
        // The param constructor parses the id with toInteger, so an id such as " 42 " becomes 42,
        // while "abc" throws IllegalArgumentException here.
        return new SoapMessageBuilder.RemoveFromWaitlistParam(waitlistEntryID);
    }

    @Override
    protected BaseMindBodyResponse parseResponse(Element result) {
        // The result element is not read; the operation yields no data, only success or failure.
        return new BaseMindBodyResponse();
    }

    /** The caller reads a failure from the response. */
    @Override
    protected boolean isFailureAnError() {
        return false;
    }
}
