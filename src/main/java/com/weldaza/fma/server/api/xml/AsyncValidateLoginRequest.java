/*
 * Sends a ValidateLogin call with a username and password and returns the client record the server
 * sends back.
 */
package com.weldaza.fma.server.api.xml;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ServerApiConstants;
import com.weldaza.fma.model.ValidateLoginResponse;
import com.weldaza.fma.server.AsyncSoapServerRequestTask;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.helpers.SoapResponseParser;

import org.w3c.dom.Element;

/**
 * Checks a client's username (or email) and password; bad credentials arrive as an
 * ApplicationException.
 */
public class AsyncValidateLoginRequest extends AsyncSoapServerRequestTask<SoapMessageBuilder.ValidateLoginParam, ValidateLoginResponse> {
    /**
     * Held as given until createParams copies them into the param.
     */
    private final String username, password;

    public AsyncValidateLoginRequest(String tag, CredentialsManager credentialsManager, String username, String password) {
        super(tag, credentialsManager, ServerApiConstants.CLIENT_SERVICE_RELATIVE_URI, ServerApiConstants.VALIDATE_LOGIN_SOAP_ACTION);
        this.username = username;
        this.password = password;
    }

    @Override
    protected SoapMessageBuilder.ValidateLoginParam createParams() throws Exception {
        // Both values are written as XML-escaped text; a null username or password leaves its
        // element out of the request.
        return new SoapMessageBuilder.ValidateLoginParam(username, password);
    }

    @Override
    protected ValidateLoginResponse parseResponse(Element result) {
        ValidateLoginResponse response = new ValidateLoginResponse();
        // Reads the result's Client child element and stores it as the response's client.
        response.setClient(SoapResponseParser.readClient(SoapResponseParser.child(result, "Client")));
        return response;
    }
}
