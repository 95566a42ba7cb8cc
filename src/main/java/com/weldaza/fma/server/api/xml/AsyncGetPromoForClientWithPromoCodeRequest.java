/*
 * Asks the data service's function action which promotions a promo code gives a client. The
 * constructor keeps the code and client id, and createParams hands both to the parameter object.
 * parseResponse builds one MBOPromo per returned row, keeping the rows' order. isFailureAnError is
 * overridden to return false, so the base task is told a failed call is not an error.
 */
package com.weldaza.fma.server.api.xml;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ServerApiConstants;
import com.weldaza.fma.model.GetPromoForClientWithPromoCodeResponse;
import com.weldaza.fma.model.MBOPromo;
import com.weldaza.fma.server.AsyncSoapServerRequestTask;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.helpers.SoapResponseParser;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The promotions a promo code gives a client, from the DataService function
 * GetPromoForClientWithPromoCode (the code travels as a function parameter). Failures come back in
 * the response.
 */
public class AsyncGetPromoForClientWithPromoCodeRequest extends AsyncSoapServerRequestTask<SoapMessageBuilder.GetPromoForClientWithPromoCodeParam, GetPromoForClientWithPromoCodeResponse> {
    private final String promoCode, clientID;

    public AsyncGetPromoForClientWithPromoCodeRequest(String tag, CredentialsManager credentialsManager, String promoCode, String clientID) {
        super(tag, credentialsManager, ServerApiConstants.DATA_SERVICE_RELATIVE_URI, ServerApiConstants.FUNCTION_DATA_XML_SOAP_ACTION);
        this.promoCode = promoCode;
        this.clientID = clientID;
    }

    @Override
    protected SoapMessageBuilder.GetPromoForClientWithPromoCodeParam createParams() throws Exception {
        return new SoapMessageBuilder.GetPromoForClientWithPromoCodeParam(promoCode, clientID);
    }

    @Override
    protected GetPromoForClientWithPromoCodeResponse parseResponse(Element result) {
        GetPromoForClientWithPromoCodeResponse response = new GetPromoForClientWithPromoCodeResponse();
        List<MBOPromo> promos = new ArrayList<MBOPromo>();
        // Each row is a map from column name to text. Numeric columns go through the parser's
        // converters, while Code and ServiceID stay strings.
        for (Map<String, String> row : SoapResponseParser.rows(result)) {
            MBOPromo promo = new MBOPromo();
            promo.setId(SoapResponseParser.toInteger(row.get("ID")));
            promo.setCode(row.get("Code"));
            promo.setServiceID(row.get("ServiceID"));
            promo.setCategoryID(SoapResponseParser.toInteger(row.get("CategoryID")));
            // Both discount columns are read for every row; this code does not choose between
            // amount and percent.
            promo.setDiscountAmount(SoapResponseParser.toDouble(row.get("DiscountAmount")));
            promo.setDiscountPercent(SoapResponseParser.toDouble(row.get("DiscountPercent")));
            promos.add(promo);
        }
        // An empty result gives an empty list, never null.
        response.setMBOPromos(promos);
        return response;
    }

    /** The caller reads a failure from the response. */
    @Override
    protected boolean isFailureAnError() {
        return false;
    }
}
