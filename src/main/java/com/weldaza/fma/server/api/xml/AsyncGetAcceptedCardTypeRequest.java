/*
 * Asks the sale service which card types the site accepts. The request carries no parameters, and
 * parseResponse copies the strings under CardTypes into the response. Unlike the booking and
 * checkout requests, it does not override isFailureAnError.
 */
package com.weldaza.fma.server.api.xml;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ServerApiConstants;
import com.weldaza.fma.model.GetAcceptedCardTypeResponse;
import com.weldaza.fma.server.AsyncSoapServerRequestTask;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.helpers.SoapResponseParser;

import org.w3c.dom.Element;

/**
 * The credit card types the site accepts.
 */
public class AsyncGetAcceptedCardTypeRequest extends AsyncSoapServerRequestTask<SoapMessageBuilder.GetAcceptedCardTypeParam, GetAcceptedCardTypeResponse> {
    public AsyncGetAcceptedCardTypeRequest(String tag, CredentialsManager credentialsManager) {
        super(tag, credentialsManager, ServerApiConstants.SALE_SERVICE_RELATIVE_URI, ServerApiConstants.GET_ACCEPTED_CARD_TYPE_SOAP_ACTION);
    }

    @Override
    protected SoapMessageBuilder.GetAcceptedCardTypeParam createParams() throws Exception {
        return new SoapMessageBuilder.GetAcceptedCardTypeParam();
    }

    @Override
    protected GetAcceptedCardTypeResponse parseResponse(Element result) {
        GetAcceptedCardTypeResponse response = new GetAcceptedCardTypeResponse();
        // The strings are stored as strings returns them; nothing is filtered or mapped here.
        response.setCards(SoapResponseParser.strings(result, "CardTypes"));
        return response;
    }
}
