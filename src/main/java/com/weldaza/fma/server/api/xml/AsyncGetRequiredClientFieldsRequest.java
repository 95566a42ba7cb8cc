/*
 * Asks the client service, with no parameters, which client fields the site requires, and returns
 * the names found under RequiredClientFields as a list of strings.
 */
package com.weldaza.fma.server.api.xml;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ServerApiConstants;
import com.weldaza.fma.model.GetRequiredClientFieldsResponse;
import com.weldaza.fma.server.AsyncSoapServerRequestTask;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.helpers.SoapResponseParser;

import org.w3c.dom.Element;

/**
 * The client fields the site requires when a client signs up.
 */
public class AsyncGetRequiredClientFieldsRequest extends AsyncSoapServerRequestTask<SoapMessageBuilder.GetRequiredClientFieldsParam, GetRequiredClientFieldsResponse> {
    public AsyncGetRequiredClientFieldsRequest(String tag, CredentialsManager credentialsManager) {
        super(tag, credentialsManager, ServerApiConstants.CLIENT_SERVICE_RELATIVE_URI, ServerApiConstants.GET_REQUIRED_CLIENT_FIELDS_SOAP_ACTION);
    }

    @Override
    protected SoapMessageBuilder.GetRequiredClientFieldsParam createParams() throws Exception {
        return new SoapMessageBuilder.GetRequiredClientFieldsParam();
    }

    @Override
    protected GetRequiredClientFieldsResponse parseResponse(Element result) {
        GetRequiredClientFieldsResponse response = new GetRequiredClientFieldsResponse();
        // The names are stored exactly as parsed; nothing here trims them, removes duplicates or
        // checks them against known client fields.
        response.setRequiredClientFields(SoapResponseParser.strings(result, "RequiredClientFields"));
        return response;
    }
}
