/*
 * Fetches a client's visits between two dates from the client service. The constructor stores the
 * client id and the date range, and createParams passes all three unchanged into the parameter
 * object. parseResponse turns the result element into a list of visits wrapped in a
 * GetVisitsResponse.
 */
package com.weldaza.fma.server.api.xml;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ServerApiConstants;
import com.weldaza.fma.model.GetVisitsResponse;
import com.weldaza.fma.server.AsyncSoapServerRequestTask;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.helpers.SoapResponseParser;

import org.w3c.dom.Element;

import java.util.Date;

/**
 * A client's visits (classes and appointments, past and future) between two dates.
 */
public class AsyncGetClientScheduleRequest extends AsyncSoapServerRequestTask<SoapMessageBuilder.GetClientScheduleParam, GetVisitsResponse> {
    private final String clientID;
    /**
     * Both dates go to the server as given, with no check here that startDate comes before endDate
     * or that either is non-null.
     */
    private final Date startDate, endDate;

    public AsyncGetClientScheduleRequest(String tag, CredentialsManager credentialsManager, String clientID, Date startDate, Date endDate) {
        super(tag, credentialsManager, ServerApiConstants.CLIENT_SERVICE_RELATIVE_URI, ServerApiConstants.GET_CLIENT_SCHEDULE_SOAP_ACTION);
        this.clientID = clientID;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    @Override
    protected SoapMessageBuilder.GetClientScheduleParam createParams() throws Exception {
        return new SoapMessageBuilder.GetClientScheduleParam(clientID, startDate, endDate);
    }

    @Override
    protected GetVisitsResponse parseResponse(Element result) {
        GetVisitsResponse response = new GetVisitsResponse();
        response.setVisits(SoapResponseParser.readVisits(result));
        return response;
    }
}
