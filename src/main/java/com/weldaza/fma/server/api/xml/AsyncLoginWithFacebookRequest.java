/*
 * Looks up which client a Facebook user id belongs to through the data service's select-data
 * action. createParams sends the user id. parseResponse builds a Client holding only the id and
 * inactive flag from the first row and wraps it in a ClientFacebook.
 */
package com.weldaza.fma.server.api.xml;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ServerApiConstants;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.ClientFacebook;
import com.weldaza.fma.model.ClientFacebookIDResponse;
import com.weldaza.fma.server.AsyncSoapServerRequestTask;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.helpers.SoapResponseParser;

import org.w3c.dom.Element;

import java.util.List;
import java.util.Map;

/**
 * Finds the client linked to a Facebook user id in the ClientFacebook view; an unknown user gives
 * no client.
 */
public class AsyncLoginWithFacebookRequest extends AsyncSoapServerRequestTask<SoapMessageBuilder.GetClientFacebookParam, ClientFacebookIDResponse> {
    private final String facebookUserID;

    public AsyncLoginWithFacebookRequest(String tag, CredentialsManager credentialsManager, String facebookUserID) {
        super(tag, credentialsManager, ServerApiConstants.DATA_SERVICE_RELATIVE_URI, ServerApiConstants.SELECT_DATA_SOAP_ACTION);
        this.facebookUserID = facebookUserID;
    }

    @Override
    protected SoapMessageBuilder.GetClientFacebookParam createParams() throws Exception {
        return new SoapMessageBuilder.GetClientFacebookParam(facebookUserID);
    }

    @Override
    protected ClientFacebookIDResponse parseResponse(Element result) {
        ClientFacebookIDResponse response = new ClientFacebookIDResponse();
        List<Map<String, String>> rows = SoapResponseParser.rows(result);
        // Only the first row is used; any further rows for the same user id are ignored.
        if (!rows.isEmpty()) {
            Map<String, String> row = rows.get(0);
            Client client = new Client();
            // The client gets nothing but its id and the Inactive flag, so callers that need other
            // client details must fetch them separately, for example with the clients request.
            client.setId(row.get("ClientID"));
            client.setInactive(SoapResponseParser.toBoolean(row.get("Inactive")));
            ClientFacebook clientFacebook = new ClientFacebook();
            clientFacebook.setMBOClient(client);
            response.setClientFacebook(clientFacebook);
        }
        return response;
    }

    /** The caller reads a failure from the response. */
    @Override
    protected boolean isFailureAnError() {
        return false;
    }
}
