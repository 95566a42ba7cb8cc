/*
 * Fetches the visit list of a single class from the class service. createParams wraps the class
 * id, and parseResponse finds the Class child of the result and reads its visits. Only the visits
 * are kept; the rest of the class element is not read.
 */
package com.weldaza.fma.server.api.xml;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ServerApiConstants;
import com.weldaza.fma.model.GetClassVisitsResponse;
import com.weldaza.fma.server.AsyncSoapServerRequestTask;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.helpers.SoapResponseParser;

import org.w3c.dom.Element;

/**
 * The visits (bookings) of one class.
 */
public class AsyncGetClassVisitsRequest extends AsyncSoapServerRequestTask<SoapMessageBuilder.GetClassVisitsParam, GetClassVisitsResponse> {
    private final Integer classID;

    public AsyncGetClassVisitsRequest(String tag, CredentialsManager credentialsManager, Integer classID) {
        super(tag, credentialsManager, ServerApiConstants.CLASS_SERVICE_RELATIVE_URI, ServerApiConstants.GET_CLASS_VISITS_SOAP_ACTION);
        this.classID = classID;
    }

    @Override
    protected SoapMessageBuilder.GetClassVisitsParam createParams() throws Exception {
        return new SoapMessageBuilder.GetClassVisitsParam(classID);
    }

    @Override
    protected GetClassVisitsResponse parseResponse(Element result) {
        GetClassVisitsResponse response = new GetClassVisitsResponse();
        // readVisits is given the Class child, not the result itself, so visits are read from
        // under that element.
        response.setVisits(SoapResponseParser.readVisits(SoapResponseParser.child(result, "Class")));
        return response;
    }
}
