/*
 * Asks the client service for one client's account balance. createParams wraps the client id, and
 * parseResponse reads the Clients list and keeps its first entry. An empty list gives a null
 * client.
 */
package com.weldaza.fma.server.api.xml;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ServerApiConstants;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.GetClientAccountBalancesResponse;
import com.weldaza.fma.server.AsyncSoapServerRequestTask;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.helpers.SoapResponseParser;

import org.w3c.dom.Element;

import java.util.List;

/**
 * A client's account balance.
 */
public class AsyncGetClientAccountBalancesRequest extends AsyncSoapServerRequestTask<SoapMessageBuilder.GetClientAccountBalancesParam, GetClientAccountBalancesResponse> {
    private final String clientID;

    public AsyncGetClientAccountBalancesRequest(String tag, CredentialsManager credentialsManager, String clientID) {
        super(tag, credentialsManager, ServerApiConstants.CLIENT_SERVICE_RELATIVE_URI, ServerApiConstants.GET_CLIENT_ACCOUNT_BALANCES_SOAP_ACTION);
        // The id is taken as the caller gives it; credentialsManager is not used to pick the
        // client, so it need not be the logged-in one.
        this.clientID = clientID;
    }

    @Override
    protected SoapMessageBuilder.GetClientAccountBalancesParam createParams() throws Exception {
        return new SoapMessageBuilder.GetClientAccountBalancesParam(clientID);
    }

    @Override
    protected GetClientAccountBalancesResponse parseResponse(Element result) {
        GetClientAccountBalancesResponse response = new GetClientAccountBalancesResponse();
        List<Client> clients = SoapResponseParser.readClients(result, "Clients");
        // Index 0 only; any further clients in the reply are dropped.
        response.setClient(clients.isEmpty() ? null : clients.get(0));
        return response;
    }
}
