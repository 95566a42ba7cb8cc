/*
 * Queries the appointment service for the start times a session type can be booked at within a
 * time window. The constructor keeps the id and the bounds, and createParams passes them
 * unchanged. parseResponse turns the text of each Times child into a dated Time. Unlike the
 * bookable-items request, it sends no location.
 */
package com.weldaza.fma.server.api.xml;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ServerApiConstants;
import com.weldaza.fma.model.GetActiveSessionTimesResponse;
import com.weldaza.fma.model.Time;
import com.weldaza.fma.server.AsyncSoapServerRequestTask;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.helpers.SoapResponseParser;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The start times a session type can be booked at between two times.
 */
public class AsyncGetActiveSessionTimesRequest extends AsyncSoapServerRequestTask<SoapMessageBuilder.GetActiveSessionTimesParam, GetActiveSessionTimesResponse> {
    private final Integer sessionTypeID;
    /**
     * Passed through as given; nothing here checks that startTime comes before endTime.
     */
    private final Date startTime, endTime;

    public AsyncGetActiveSessionTimesRequest(String tag, CredentialsManager credentialsManager, Integer sessionTypeID, Date startTime, Date endTime) {
        super(tag, credentialsManager, ServerApiConstants.APPOINTMENT_SERVICE_RELATIVE_URI, ServerApiConstants.GET_ACTIVE_SESSION_TIMES_SOAP_ACTION);
        this.sessionTypeID = sessionTypeID;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    @Override
    protected SoapMessageBuilder.GetActiveSessionTimesParam createParams() throws Exception {
        return new SoapMessageBuilder.GetActiveSessionTimesParam(sessionTypeID, startTime, endTime);
    }

    @Override
    protected GetActiveSessionTimesResponse parseResponse(Element result) {
        GetActiveSessionTimesResponse response = new GetActiveSessionTimesResponse();
        List<Time> times = new ArrayList<Time>();
        // Only the text content of each Times child is read and parsed as a date; attributes and
        // nested elements are ignored, and an empty reply leaves an empty list.
        for (Element e : SoapResponseParser.children(result, "Times")) {
            Time time = new Time();
            time.setDateTime(SoapResponseParser.parseDate(e.getTextContent()));
            times.add(time);
        }
        response.setTimes(times);
        return response;
    }
}
