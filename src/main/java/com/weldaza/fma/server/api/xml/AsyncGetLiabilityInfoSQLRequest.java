/*
 * Reads the liability release through the data service's select-data action. createParams builds a
 * parameter object with no arguments, and parseResponse turns the first returned row into a
 * LiabilityInfo.
 */
package com.weldaza.fma.server.api.xml;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ServerApiConstants;
import com.weldaza.fma.model.GetLiabilityInfoResponse;
import com.weldaza.fma.model.LiabilityInfo;
import com.weldaza.fma.server.AsyncSoapServerRequestTask;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.helpers.SoapResponseParser;

import org.w3c.dom.Element;

import java.util.List;
import java.util.Map;

/**
 * The site's liability release (text, and whether it is asked for) from the LiabilityInfo view.
 */
public class AsyncGetLiabilityInfoSQLRequest extends AsyncSoapServerRequestTask<SoapMessageBuilder.GetLiabilityInfoParam, GetLiabilityInfoResponse> {
    public AsyncGetLiabilityInfoSQLRequest(String tag, CredentialsManager credentialsManager) {
        super(tag, credentialsManager, ServerApiConstants.DATA_SERVICE_RELATIVE_URI, ServerApiConstants.SELECT_DATA_SOAP_ACTION);
    }

    @Override
    protected SoapMessageBuilder.GetLiabilityInfoParam createParams() throws Exception {
        return new SoapMessageBuilder.GetLiabilityInfoParam();
    }

    @Override
    protected GetLiabilityInfoResponse parseResponse(Element result) {
        GetLiabilityInfoResponse response = new GetLiabilityInfoResponse();
        List<Map<String, String>> rows = SoapResponseParser.rows(result);
        // With no rows, the response goes back without a liability info set; rows after the first
        // are ignored.
        if (!rows.isEmpty()) {
            LiabilityInfo info = new LiabilityInfo();
            // Enabled arrives as text and is converted by the parser's boolean helper, while
            // LiabilityCopy is kept as the raw string.
            info.setEnabled(SoapResponseParser.toBoolean(rows.get(0).get("Enabled")));
            info.setLiabilityCopy(rows.get(0).get("LiabilityCopy"));
            response.setLiabilityInfo(info);
        }
        return response;
    }
}
