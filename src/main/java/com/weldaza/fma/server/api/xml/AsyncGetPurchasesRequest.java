/*
 * Fetches a client's purchases between two dates from the client service. The constructor keeps
 * the client id and range, createParams passes them on unchanged, and parseResponse turns each
 * child of the Purchases element into a SaleItem.
 */
package com.weldaza.fma.server.api.xml;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ServerApiConstants;
import com.weldaza.fma.model.GetPurchasesResponse;
import com.weldaza.fma.model.SaleItem;
import com.weldaza.fma.server.AsyncSoapServerRequestTask;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.helpers.SoapResponseParser;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A client's purchases (GetClientPurchases) between two dates.
 */
public class AsyncGetPurchasesRequest extends AsyncSoapServerRequestTask<SoapMessageBuilder.GetClientPurchasesParam, GetPurchasesResponse> {
    private final String clientID;
    /**
     * Both dates are passed to the server as given; this class neither orders nor null-checks
     * them.
     */
    private final Date startDate, endDate;

    public AsyncGetPurchasesRequest(String tag, CredentialsManager credentialsManager, String clientID, Date startDate, Date endDate) {
        super(tag, credentialsManager, ServerApiConstants.CLIENT_SERVICE_RELATIVE_URI, ServerApiConstants.GET_PURCHASES_SOAP_ACTION);
        this.clientID = clientID;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    @Override
    protected SoapMessageBuilder.GetClientPurchasesParam createParams() throws Exception {
        return new SoapMessageBuilder.GetClientPurchasesParam(clientID, startDate, endDate);
    }

    @Override
    protected GetPurchasesResponse parseResponse(Element result) {
        GetPurchasesResponse response = new GetPurchasesResponse();
        List<SaleItem> items = new ArrayList<SaleItem>();
        // Items keep the order of the Purchases children. With no children, the response holds an
        // empty list rather than null.
        for (Element e : SoapResponseParser.children(result, "Purchases")) {
            items.add(SoapResponseParser.readSaleItem(e));
        }
        response.setSaleItems(items);
        return response;
    }
}
