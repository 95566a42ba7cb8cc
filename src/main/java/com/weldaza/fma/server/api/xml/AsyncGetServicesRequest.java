/*
 * Asks the sale service for services sold at the gym's location for one kind of booking. Each
 * constructor fills exactly one of classID, classScheduleID, sessionTypeID or programIDs and
 * leaves the rest null. createParams sends all four together with the location id from the gym
 * credentials, and parseResponse reads each child of the Services element as a Service.
 */
package com.weldaza.fma.server.api.xml;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ServerApiConstants;
import com.weldaza.fma.model.Appointment;
import com.weldaza.fma.model.GetServicesResponse;
import com.weldaza.fma.model.Service;
import com.weldaza.fma.server.AsyncSoapServerRequestTask;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.helpers.SoapResponseParser;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * Services sold online at the gym's location that pay for a class schedule (int), a class
 * (Integer), an appointment's session type, or, with nothing to book, belong to the given service
 * categories (programs).
 */
public class AsyncGetServicesRequest extends AsyncSoapServerRequestTask<SoapMessageBuilder.GetServicesParam, GetServicesResponse> {
    private Integer classID, classScheduleID, sessionTypeID;
    private String[] programIDs;

    /**
     * Java picks this overload for an int argument and the classID one for an Integer. For
     * example, new AsyncGetServicesRequest(tag, cm, 12) sets classScheduleID to 12, while passing
     * Integer.valueOf(12) sets classID. A bare null literal matches the Integer, Appointment and
     * String[] constructors and does not compile.
     */
    public AsyncGetServicesRequest(String tag, CredentialsManager credentialsManager, int classScheduleID) {
        super(tag, credentialsManager, ServerApiConstants.SALE_SERVICE_RELATIVE_URI, ServerApiConstants.GET_SERVICES_SOAP_ACTION);
        this.classScheduleID = classScheduleID;
    }

    public AsyncGetServicesRequest(String tag, CredentialsManager credentialsManager, Integer classID) {
        super(tag, credentialsManager, ServerApiConstants.SALE_SERVICE_RELATIVE_URI, ServerApiConstants.GET_SERVICES_SOAP_ACTION);
        this.classID = classID;
    }

    public AsyncGetServicesRequest(String tag, CredentialsManager credentialsManager, Appointment appointment) {
        super(tag, credentialsManager, ServerApiConstants.SALE_SERVICE_RELATIVE_URI, ServerApiConstants.GET_SERVICES_SOAP_ACTION);
        // The appointment and its session type must be non-null here, or this line throws a
        // NullPointerException at construction.
        this.sessionTypeID = appointment.getSessionType().getId();
    }

    public AsyncGetServicesRequest(String tag, CredentialsManager credentialsManager, String[] programIDs) {
        super(tag, credentialsManager, ServerApiConstants.SALE_SERVICE_RELATIVE_URI, ServerApiConstants.GET_SERVICES_SOAP_ACTION);
        this.programIDs = programIDs;
    }

    @Override
    protected SoapMessageBuilder.GetServicesParam createParams() throws Exception {
        // programIDs goes through toIntegerList even when it is still null because another
        // constructor was used.
        return new SoapMessageBuilder.GetServicesParam(classID, classScheduleID, sessionTypeID,
                SoapMessageBuilder.toIntegerList(programIDs), SoapMessageBuilder.toInteger(getGymCredentials().getLocationid()));
    }

    @Override
    protected GetServicesResponse parseResponse(Element result) {
        GetServicesResponse response = new GetServicesResponse();
        List<Service> services = new ArrayList<Service>();
        for (Element e : SoapResponseParser.children(result, "Services")) {
            services.add(SoapResponseParser.readService(e));
        }
        response.setServices(services);
        return response;
    }
}
