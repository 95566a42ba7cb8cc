/*
 * Looks up one client by id on the client service, optionally with the stored credit card, and
 * reduces the returned Clients list to a single client.
 */
package com.weldaza.fma.server.api.xml;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ServerApiConstants;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.GetClientsResponse;
import com.weldaza.fma.server.AsyncSoapServerRequestTask;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.helpers.SoapResponseParser;

import org.w3c.dom.Element;

import java.util.List;

/**
 * One client by id, with the stored credit card when asked for.
 */
public class AsyncGetClientsRequest extends AsyncSoapServerRequestTask<SoapMessageBuilder.GetClientsParam, GetClientsResponse> {
    private final String clientID;
    /**
     * The flag is only forwarded to the parameter object; parseResponse reads the result the same
     * way whether or not the card was asked for.
     */
    private final boolean withCreditCard;

    public AsyncGetClientsRequest(String tag, CredentialsManager credentialsManager, String clientID, boolean withCreditCard) {
        super(tag, credentialsManager, ServerApiConstants.CLIENT_SERVICE_RELATIVE_URI, ServerApiConstants.GET_CLIENTS_SOAP_ACTION);
        this.clientID = clientID;
        this.withCreditCard = withCreditCard;
    }

    @Override
    protected SoapMessageBuilder.GetClientsParam createParams() throws Exception {
        return new SoapMessageBuilder.GetClientsParam(clientID, withCreditCard);
    }

    @Override
    protected GetClientsResponse parseResponse(Element result) {
        GetClientsResponse response = new GetClientsResponse();
        List<Client> clients = SoapResponseParser.readClients(result, "Clients");
        // Only the first client is kept. An empty list gives a null client, and if the server
        // sends, say, two clients, the second is dropped.
        response.setClient(clients.isEmpty() ? null : clients.get(0));
        return response;
    }
}
