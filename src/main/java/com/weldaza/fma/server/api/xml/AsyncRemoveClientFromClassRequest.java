/*
 * Asks the class service to remove a client from a class. The constructor keeps the client id, the
 * class id and the late-cancel and send-email flags, and createParams passes all four to the
 * parameter object. parseResponse reads the classes from the result into a GetClassesResponse.
 */
package com.weldaza.fma.server.api.xml;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ServerApiConstants;
import com.weldaza.fma.model.GetClassesResponse;
import com.weldaza.fma.server.AsyncSoapServerRequestTask;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.helpers.SoapResponseParser;

import org.w3c.dom.Element;

/**
 * Cancels a client's booking of a class (RemoveClientsFromClasses), late or not; answers with the
 * updated class. Failures come back in the response.
 */
public class AsyncRemoveClientFromClassRequest extends AsyncSoapServerRequestTask<SoapMessageBuilder.RemoveClientsFromClassesParam, GetClassesResponse> {
    private final String clientID;
    private final Integer classID;
    /**
     * Both flags are passed through unchanged; this class does not decide whether a cancellation
     * counts as late.
     */
    private final boolean lateCancel, sendEmail;

    public AsyncRemoveClientFromClassRequest(String tag, CredentialsManager credentialsManager, String clientID, Integer classID, boolean lateCancel, boolean sendEmail) {
        super(tag, credentialsManager, ServerApiConstants.CLASS_SERVICE_RELATIVE_URI, ServerApiConstants.REMOVE_CLIENT_FROM_CLASSES_SOAP_ACTION);
        this.clientID = clientID;
        this.classID = classID;
        this.lateCancel = lateCancel;
        this.sendEmail = sendEmail;
    }

    @Override
    protected SoapMessageBuilder.RemoveClientsFromClassesParam createParams() throws Exception {
        return new SoapMessageBuilder.RemoveClientsFromClassesParam(clientID, classID, lateCancel, sendEmail);
    }

    @Override
    protected GetClassesResponse parseResponse(Element result) {
        GetClassesResponse response = new GetClassesResponse();
        // GetClassesResponse is reused as the result type, so the answer arrives as a list of
        // classes rather than a single class.
        response.setClasses(SoapResponseParser.readClasses(result));
        return response;
    }

    /** The caller reads a failure from the response. */
    @Override
    protected boolean isFailureAnError() {
        return false;
    }
}
