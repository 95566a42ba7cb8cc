/*
 * Wraps the AddClientsToClasses SOAP call on the class service for one client. The constructor
 * captures the client id, the class ids and the flags. createParams packs them unchanged into the
 * message parameter, and parseResponse reads the returned classes into the response.
 * isFailureAnError returns false for this call, so a failed status is not treated as an error.
 */
package com.weldaza.fma.server.api.xml;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ServerApiConstants;
import com.weldaza.fma.model.AddClientsToClassesResponse;
import com.weldaza.fma.server.AsyncSoapServerRequestTask;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.helpers.SoapResponseParser;

import org.w3c.dom.Element;

/**
 * Books a client into classes, or onto their waitlists. Payment is required; failures come back in
 * the response (each class with its clients' Action and Messages).
 */
public class AsyncAddClientsToClassesRequest extends AsyncSoapServerRequestTask<SoapMessageBuilder.AddClientsToClassesParam, AddClientsToClassesResponse> {
    private final String clientID;
    /**
     * The array is kept by reference, so a caller changing it before createParams runs changes
     * what is sent.
     */
    private final Integer[] classIDs;
    private final boolean waitlist, sendEmail;

    public AsyncAddClientsToClassesRequest(String tag, CredentialsManager credentialsManager, String clientID, Integer[] classIDs, boolean waitlist, boolean sendEmail) {
        super(tag, credentialsManager, ServerApiConstants.CLASS_SERVICE_RELATIVE_URI, ServerApiConstants.ADD_CLIENTS_TO_CLASSES_SOAP_ACTION);
        this.clientID = clientID;
        this.classIDs = classIDs;
        this.waitlist = waitlist;
        this.sendEmail = sendEmail;
    }

    /**
     * Convenience form for a plain booking: waitlist is always false here.
     */
    public AsyncAddClientsToClassesRequest(String tag, CredentialsManager credentialsManager, String clientID, Integer[] classIDs, boolean sendEmail) {
        this(tag, credentialsManager, clientID, classIDs, false, sendEmail);
    }

    @Override
    protected SoapMessageBuilder.AddClientsToClassesParam createParams() throws Exception {
        return new SoapMessageBuilder.AddClientsToClassesParam(clientID, classIDs, waitlist, sendEmail);
    }

    @Override
    protected AddClientsToClassesResponse parseResponse(Element result) {
        AddClientsToClassesResponse response = new AddClientsToClassesResponse();
        // Only the classes are copied into the response; no other part of the result is read here.
        response.setClasses(SoapResponseParser.readClasses(result));
        return response;
    }

    /** The caller reads a failure from the response. */
    @Override
    protected boolean isFailureAnError() {
        return false;
    }
}
