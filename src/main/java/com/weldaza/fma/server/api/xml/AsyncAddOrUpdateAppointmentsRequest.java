/*
 * Serves two uses of the appointment service's AddOrUpdateAppointments action. One constructor
 * books a new appointment from staff, resource, session type, start time and notes; the other
 * targets an existing appointment id with a late-cancel flag. createParams picks the param shape
 * by whether appointmentID is set, adding the gym's location id only for a booking. parseResponse
 * reads the first returned appointment and joins its messages into the error string.
 */
package com.weldaza.fma.server.api.xml;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ServerApiConstants;
import com.weldaza.fma.model.AddOrUpdateAppointmentsResponse;
import com.weldaza.fma.server.AsyncSoapServerRequestTask;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.helpers.SoapResponseParser;
import com.weldaza.fma.util.StringUtil;

import org.w3c.dom.Element;

import java.util.Date;
import java.util.List;

/**
 * Books an appointment at the gym's location (paid from the client's services), or cancels one,
 * late or not. Failures come back in the response, with the appointment's messages as its error
 * string.
 */
public class AsyncAddOrUpdateAppointmentsRequest extends AsyncSoapServerRequestTask<SoapMessageBuilder.AddOrUpdateAppointmentsParam, AddOrUpdateAppointmentsResponse> {
    /**
     * Not final because each constructor fills only its own subset; the fields it leaves out stay
     * null or false.
     */
    private String clientID, notes;
    private Long staffID;
    private Integer resourceID, sessionTypeID, appointmentID;
    private Date startDateTime;
    private boolean lateCancel, sendEmail;

    public AsyncAddOrUpdateAppointmentsRequest(String tag, CredentialsManager credentialsManager, String clientID, Long staffID, Integer resourceID, Integer sessionTypeID, Date startDateTime, String notes, boolean sendEmail) {
        super(tag, credentialsManager, ServerApiConstants.APPOINTMENT_SERVICE_RELATIVE_URI, ServerApiConstants.ADD_OR_UPDATE_APPOINTMENT_SOAP_ACTION);
        this.clientID = clientID;
        this.staffID = staffID;
        this.resourceID = resourceID;
        this.sessionTypeID = sessionTypeID;
        this.startDateTime = startDateTime;
        this.notes = notes;
        this.sendEmail = sendEmail;
    }

    public AsyncAddOrUpdateAppointmentsRequest(String tag, CredentialsManager credentialsManager, String clientID, Integer appointmentID, Boolean lateCancel, boolean sendEmail) {
        super(tag, credentialsManager, ServerApiConstants.APPOINTMENT_SERVICE_RELATIVE_URI, ServerApiConstants.ADD_OR_UPDATE_APPOINTMENT_SOAP_ACTION);
        this.clientID = clientID;
        this.appointmentID = appointmentID;
        // Boolean.TRUE.equals turns a null lateCancel into false instead of failing on unboxing.
        this.lateCancel = Boolean.TRUE.equals(lateCancel);
        this.sendEmail = sendEmail;
    }

    @Override
    protected SoapMessageBuilder.AddOrUpdateAppointmentsParam createParams() throws Exception {
        // Only the cancel constructor sets appointmentID, so its presence picks the cancel form.
        // If the cancel constructor gets a null id, the code falls through to the booking form
        // with null booking fields.
        if (appointmentID != null) {
            return new SoapMessageBuilder.AddOrUpdateAppointmentsParam(clientID, appointmentID, lateCancel, sendEmail);
        }
        // The location is read from the gym credentials when the params are built, through
        // toInteger; the caller never supplies it.
        return new SoapMessageBuilder.AddOrUpdateAppointmentsParam(clientID, staffID, resourceID, sessionTypeID,
                SoapMessageBuilder.toInteger(getGymCredentials().getLocationid()), startDateTime, notes, sendEmail);
    }

    @Override
    protected AddOrUpdateAppointmentsResponse parseResponse(Element result) {
        AddOrUpdateAppointmentsResponse response = new AddOrUpdateAppointmentsResponse();
        List<Element> appointments = SoapResponseParser.children(result, "Appointments");
        // An empty Appointments list gives a null element, which is still passed to
        // readAppointment; the error string is then left unset.
        Element appointment = appointments.isEmpty() ? null : appointments.get(0);
        response.setAppointment(SoapResponseParser.readAppointment(appointment));
        if (appointment != null) {
            List<String> messages = SoapResponseParser.strings(appointment, "Messages");
            // Messages are joined with newlines, so two messages become one two-line error string.
            response.setErrorString(StringUtil.join(messages.toArray(new String[messages.size()]), "\n"));
        }
        return response;
    }

    /** The caller reads a failure from the response. */
    @Override
    protected boolean isFailureAnError() {
        return false;
    }
}
