/*
 * Wraps the class service's enrollment SOAP call for one client and one class schedule. The
 * constructor captures the client, the schedule id, an optional start date and the email flag.
 * createParams packs them unchanged, and parseResponse reads the schedules returned under the
 * Enrollments element. isFailureAnError returns false, so failed enrollments still go through
 * parseResponse.
 */
package com.weldaza.fma.server.api.xml;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ServerApiConstants;
import com.weldaza.fma.model.AddClientsToEnrollmentsResponse;
import com.weldaza.fma.server.AsyncSoapServerRequestTask;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.helpers.SoapResponseParser;

import org.w3c.dom.Element;

import java.util.Date;

/**
 * Enrolls a client into a class schedule, from a date on (null: from its start). Failures come
 * back in the response.
 */
public class AsyncAddClientsToEnrollmentsRequest extends AsyncSoapServerRequestTask<SoapMessageBuilder.AddClientsToEnrollmentsParam, AddClientsToEnrollmentsResponse> {
    private final String clientID;
    private final Integer classScheduleID;
    /**
     * May be null; it is handed to the param as is, and the param decides how a null date is
     * written.
     */
    private final Date enrollDateForward;
    private final boolean sendEmail;

    public AsyncAddClientsToEnrollmentsRequest(String tag, CredentialsManager credentialsManager, String clientID, Integer classScheduleID, Date enrollDateForward, boolean sendEmail) {
        super(tag, credentialsManager, ServerApiConstants.CLASS_SERVICE_RELATIVE_URI, ServerApiConstants.ADD_CLIENTS_TO_ENROLLMENTSS_SOAP_ACTION);
        this.clientID = clientID;
        this.classScheduleID = classScheduleID;
        this.enrollDateForward = enrollDateForward;
        this.sendEmail = sendEmail;
    }

    @Override
    protected SoapMessageBuilder.AddClientsToEnrollmentsParam createParams() throws Exception {
        return new SoapMessageBuilder.AddClientsToEnrollmentsParam(clientID, classScheduleID, enrollDateForward, sendEmail);
    }

    @Override
    protected AddClientsToEnrollmentsResponse parseResponse(Element result) {
        AddClientsToEnrollmentsResponse response = new AddClientsToEnrollmentsResponse();
        // Enrollments are read with the same schedule reader that GetClassSchedules uses, keyed on
        // the Enrollments element name instead of ClassSchedules.
        response.setEnrollments(SoapResponseParser.readClassSchedules(result, "Enrollments"));
        return response;
    }

    /** The caller reads a failure from the response. */
    @Override
    protected boolean isFailureAnError() {
        return false;
    }
}
