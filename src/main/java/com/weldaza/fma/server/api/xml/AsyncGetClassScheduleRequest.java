/*
 * Requests the class schedules for one schedule id and a date range from the class service, then
 * keeps only the first schedule returned, or null when none comes back. createParams passes the
 * constructor's values unchanged and adds no location or client id.
 */
package com.weldaza.fma.server.api.xml;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ServerApiConstants;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.GetClassScheduleResponse;
import com.weldaza.fma.server.AsyncSoapServerRequestTask;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.helpers.SoapResponseParser;

import org.w3c.dom.Element;

import java.util.Date;
import java.util.List;

/**
 * One class schedule (GetClassSchedules) seen between two dates.
 */
public class AsyncGetClassScheduleRequest extends AsyncSoapServerRequestTask<SoapMessageBuilder.GetClassSchedulesParam, GetClassScheduleResponse> {
    /**
     * Boxed, so a null id can reach the param; the param decides what a null means.
     */
    private final Integer classScheduleID;
    private final Date startDate, endDate;

    public AsyncGetClassScheduleRequest(String tag, CredentialsManager credentialsManager, Integer classScheduleID, Date startDate, Date endDate) {
        super(tag, credentialsManager, ServerApiConstants.CLASS_SERVICE_RELATIVE_URI, ServerApiConstants.GET_CLASS_SCHEDULES_SOAP_ACTION);
        this.classScheduleID = classScheduleID;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    @Override
    protected SoapMessageBuilder.GetClassSchedulesParam createParams() throws Exception {
        return new SoapMessageBuilder.GetClassSchedulesParam(classScheduleID, startDate, endDate);
    }

    @Override
    protected GetClassScheduleResponse parseResponse(Element result) {
        GetClassScheduleResponse response = new GetClassScheduleResponse();
        List<ClassSchedule> schedules = SoapResponseParser.readClassSchedules(result, "ClassSchedules");
        // The reply is a list and only index 0 is used, so if two schedules come back, the first
        // is kept and the second dropped.
        response.setClassSchedule(schedules.isEmpty() ? null : schedules.get(0));
        return response;
    }
}
