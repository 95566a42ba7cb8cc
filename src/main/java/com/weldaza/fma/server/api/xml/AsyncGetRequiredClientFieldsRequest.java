package com.weldaza.fma.server.api.xml;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ServerApiConstants;
import com.weldaza.fma.model.GetRequiredClientFieldsResponse;
import com.weldaza.fma.server.AsyncSoapServerRequestTask;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.helpers.SoapResponseParser;

import org.w3c.dom.Element;

/**
 * ClientService GetRequiredClientFields: the client fields the studio requires of a new client (RequiredClientFields/string).
 */
public class AsyncGetRequiredClientFieldsRequest extends AsyncSoapServerRequestTask<SoapMessageBuilder.SoapParam, GetRequiredClientFieldsResponse> {

    public AsyncGetRequiredClientFieldsRequest(String tag, CredentialsManager credentialsManager) {
        super(tag, credentialsManager, ServerApiConstants.CLIENT_SERVICE_RELATIVE_URI, ServerApiConstants.GET_REQUIRED_CLIENT_FIELDS_SOAP_ACTION);
    }

    @Override
    protected SoapMessageBuilder.SoapParam createParams() {
        return new SoapMessageBuilder.SoapParam() {
            public String getOperation() { return "GetRequiredClientFields"; }

            protected void appendFields() {
            }
        };
    }

    @Override
    protected GetRequiredClientFieldsResponse parseResponse(Element result) {
        GetRequiredClientFieldsResponse response = new GetRequiredClientFieldsResponse();
        response.setRequiredClientFields(SoapResponseParser.strings(result, "RequiredClientFields"));
        return response;
    }
}
