package com.weldaza.fma.server.api.xml;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ServerApiConstants;
import com.weldaza.fma.model.GetClientReferralTypesResponse;
import com.weldaza.fma.server.AsyncSoapServerRequestTask;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.helpers.SoapResponseParser;

import org.w3c.dom.Element;

/**
 * ClientService GetClientReferralTypes: the studio's answers to how a new client heard of it (ReferralTypes/string).
 */
public class AsyncGetClientReferralTypesRequest extends AsyncSoapServerRequestTask<SoapMessageBuilder.SoapParam, GetClientReferralTypesResponse> {

    public AsyncGetClientReferralTypesRequest(String tag, CredentialsManager credentialsManager) {
        super(tag, credentialsManager, ServerApiConstants.CLIENT_SERVICE_RELATIVE_URI, ServerApiConstants.GET_CLIENT_REFERRAL_TYPES_SOAP_ACTION);
    }

    @Override
    protected SoapMessageBuilder.SoapParam createParams() {
        return new SoapMessageBuilder.SoapParam() {
            public String getOperation() { return "GetClientReferralTypes"; }

            protected void appendFields() {
            }
        };
    }

    @Override
    protected GetClientReferralTypesResponse parseResponse(Element result) {
        GetClientReferralTypesResponse response = new GetClientReferralTypesResponse();
        response.setReferralTypes(SoapResponseParser.strings(result, "ReferralTypes"));
        return response;
    }
}
