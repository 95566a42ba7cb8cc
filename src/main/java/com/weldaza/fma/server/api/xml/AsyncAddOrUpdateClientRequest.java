/*
 * Sends one client to the client service's add-or-update action. The constructor keeps the Client
 * and the extra field map, and createParams hands both to the param unchanged. parseResponse takes
 * the first client returned, or null when the list is empty. isFailureAnError returns false, so a
 * refused save is parsed like any other reply.
 */
package com.weldaza.fma.server.api.xml;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ServerApiConstants;
import com.weldaza.fma.model.AddOrUpdateClientResponse;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.server.AsyncSoapServerRequestTask;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.helpers.SoapResponseParser;

import org.w3c.dom.Element;

import java.util.List;
import java.util.Map;

/**
 * Creates a client (no id) or updates one (AddOrUpdateClients); fields names extra Client elements
 * with their values. Failures come back in the response.
 */
public class AsyncAddOrUpdateClientRequest extends AsyncSoapServerRequestTask<SoapMessageBuilder.AddOrUpdateClientsParam, AddOrUpdateClientResponse> {
    private final Client client;
    /**
     * Kept by reference, so the caller's later changes reach the request if they are made before
     * createParams runs.
     */
    private final Map<String, String> fields;

    public AsyncAddOrUpdateClientRequest(String tag, CredentialsManager credentialsManager, Client client, Map<String, String> fields) {
        super(tag, credentialsManager, ServerApiConstants.CLIENT_SERVICE_RELATIVE_URI, ServerApiConstants.ADD_OR_UPDATE_CLIENT_SOAP_ACTION);
        this.client = client;
        this.fields = fields;
    }

    @Override
    protected SoapMessageBuilder.AddOrUpdateClientsParam createParams() throws Exception {
        return new SoapMessageBuilder.AddOrUpdateClientsParam(client, fields);
    }

    @Override
    protected AddOrUpdateClientResponse parseResponse(Element result) {
        AddOrUpdateClientResponse response = new AddOrUpdateClientResponse();
        List<Client> clients = SoapResponseParser.readClients(result, "Clients");
        // Only index 0 is used; a reply with several clients keeps the first and drops the rest.
        response.setClient(clients.isEmpty() ? null : clients.get(0));
        return response;
    }

    /** The caller reads a failure from the response. */
    @Override
    protected boolean isFailureAnError() {
        return false;
    }
}
