/*
 * Requests classes in a date range from the class service, filtered either by a program id list or
 * by one class description id, depending on which constructor ran. createParams converts the
 * program list and removes the customization's excluded programs. It wraps the description id as a
 * one-item list and adds the hide-cancelled customization flag. parseResponse reads every returned
 * class into the response.
 */
package com.weldaza.fma.server.api.xml;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.constants.ServerApiConstants;
import com.weldaza.fma.model.GetClassesResponse;
import com.weldaza.fma.server.AsyncSoapServerRequestTask;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.helpers.SoapResponseParser;

import org.w3c.dom.Element;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Classes between two dates, for the given programs (comma-separated ids) or one class description. Sends the
 * client id (when logged in) for IsEnrolled and leaves out the programs excluded by customization.
 */
public class AsyncGetClassesRequest extends AsyncSoapServerRequestTask<SoapMessageBuilder.GetClassesParam, GetClassesResponse> {
    private final Date startDate, endDate;
    /**
     * Only one of programIDs and classDescriptionID is set, by the matching constructor; the other
     * stays null.
     */
    private String programIDs;
    private Integer classDescriptionID;

    public AsyncGetClassesRequest(String tag, CredentialsManager credentialsManager, Date startDate, Date endDate, String programIDs) {
        super(tag, credentialsManager, ServerApiConstants.CLASS_SERVICE_RELATIVE_URI, ServerApiConstants.GET_CLASSES_SOAP_ACTION);
        this.startDate = startDate;
        this.endDate = endDate;
        this.programIDs = programIDs;
    }

    public AsyncGetClassesRequest(String tag, CredentialsManager credentialsManager, Date startDate, Date endDate, Integer classDescriptionID) {
        super(tag, credentialsManager, ServerApiConstants.CLASS_SERVICE_RELATIVE_URI, ServerApiConstants.GET_CLASSES_SOAP_ACTION);
        this.startDate = startDate;
        this.endDate = endDate;
        this.classDescriptionID = classDescriptionID;
    }

    @Override
    protected SoapMessageBuilder.GetClassesParam createParams() {
        List<Integer> programs = null;
        if (programIDs != null) {
            // removeAll runs on this list next, so toIntegerList must return a list that supports
            // removal.
            programs = SoapMessageBuilder.toIntegerList(programIDs);
            // Removes every occurrence of each excluded id. For example, programs "1,2,3" with 2
            // excluded send [1, 3]. If every program is excluded, the list sent is empty, not
            // null.
            programs.removeAll(SoapMessageBuilder.toIntegerList(ApplicationConstants.CUSTOMIZATION_EXCLUDE_PROGRAM_IDS));
        }
        // Null when the program constructor ran; otherwise an immutable one-item list.
        List<Integer> descriptions = classDescriptionID == null ? null : Collections.singletonList(classDescriptionID);
        return new SoapMessageBuilder.GetClassesParam(startDate, endDate, programs, descriptions,
                credentialsManager.getClientId(), ApplicationConstants.CUSTOMIZATION_HIDE_CANCELLED_CLASSES);
    }

    @Override
    protected GetClassesResponse parseResponse(Element result) {
        GetClassesResponse response = new GetClassesResponse();
        response.setClasses(SoapResponseParser.readClasses(result));
        return response;
    }
}
