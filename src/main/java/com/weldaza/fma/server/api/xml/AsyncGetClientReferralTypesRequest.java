/*
 * Asks the client service for the site's referral types, sending no parameters, and returns the
 * strings found under the ReferralTypes element. The constructor fixes the service URI and SOAP
 * action, createParams builds an empty parameter object, and parseResponse maps the result element
 * into a GetClientReferralTypesResponse.
 */
package com.weldaza.fma.server.api.xml;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ServerApiConstants;
import com.weldaza.fma.model.GetClientReferralTypesResponse;
import com.weldaza.fma.server.AsyncSoapServerRequestTask;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.helpers.SoapResponseParser;

import org.w3c.dom.Element;

/**
 * The site's referral types, offered on sign-up.
 */
public class AsyncGetClientReferralTypesRequest extends AsyncSoapServerRequestTask<SoapMessageBuilder.GetClientReferralTypesParam, GetClientReferralTypesResponse> {
    public AsyncGetClientReferralTypesRequest(String tag, CredentialsManager credentialsManager) {
        super(tag, credentialsManager, ServerApiConstants.CLIENT_SERVICE_RELATIVE_URI, ServerApiConstants.GET_CLIENT_REFERRAL_TYPES_SOAP_ACTION);
    }

    @Override
    protected SoapMessageBuilder.GetClientReferralTypesParam createParams() throws Exception {
        return new SoapMessageBuilder.GetClientReferralTypesParam();
    }

    @Override
    protected GetClientReferralTypesResponse parseResponse(Element result) {
        GetClientReferralTypesResponse response = new GetClientReferralTypesResponse();
        // The list is stored as the parser returns it, with no sorting, trimming or removal of
        // duplicates here.
        response.setReferralTypes(SoapResponseParser.strings(result, "ReferralTypes"));
        return response;
    }
}
