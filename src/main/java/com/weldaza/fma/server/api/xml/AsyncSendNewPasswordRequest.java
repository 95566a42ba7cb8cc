/*
 * Sends a SendUserNewPassword call for one email address and returns an empty response object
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
 * Asks the server to send a new password to a client's email (SendUserNewPassword). Failures come
 * back in the response.
 */
public class AsyncSendNewPasswordRequest extends AsyncSoapServerRequestTask<SoapMessageBuilder.SendUserNewPasswordParam, BaseMindBodyResponse> {
    /**
     * Passed through unchanged to the param; no format check is made on it.
     */
    private final String email;

    public AsyncSendNewPasswordRequest(String tag, CredentialsManager credentialsManager, String email) {
        super(tag, credentialsManager, ServerApiConstants.CLIENT_SERVICE_RELATIVE_URI, ServerApiConstants.SEND_NEW_PASSWORD_SOAP_ACTION);
        this.email = email;
    }

    @Override
    protected SoapMessageBuilder.SendUserNewPasswordParam createParams() throws Exception {
        // The param writes the address as UserEmail with XML special characters escaped; a null
        // email leaves the element out.
        return new SoapMessageBuilder.SendUserNewPasswordParam(email);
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
