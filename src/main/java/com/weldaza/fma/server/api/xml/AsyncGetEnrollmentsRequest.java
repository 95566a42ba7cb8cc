/*
 * Requests workshops from the class service for one year from startDate. createParams parses the
 * program ids, drops every id listed in the enrollment-tab exclusion constant and works out the
 * end date. parseResponse reads the Enrollments schedules and, when the customization flag is off,
 * removes those marked unavailable.
 */
package com.weldaza.fma.server.api.xml;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.constants.ServerApiConstants;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.GetEnrollmentsResponse;
import com.weldaza.fma.server.AsyncSoapServerRequestTask;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.helpers.SoapResponseParser;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Enrollments (workshops) of the given programs from a date on, for a year. Leaves out the
 * programs excluded on the enrollment tab and, unless customized otherwise, the unavailable
 * enrollments.
 */
public class AsyncGetEnrollmentsRequest extends AsyncSoapServerRequestTask<SoapMessageBuilder.GetEnrollmentsParam, GetEnrollmentsResponse> {
    private final Date startDate;
    /**
     * The ids are kept as a string and only turned into integers when createParams runs.
     */
    private final String programIDs;

    public AsyncGetEnrollmentsRequest(String tag, CredentialsManager credentialsManager, Date startDate, String programIDs) {
        super(tag, credentialsManager, ServerApiConstants.CLASS_SERVICE_RELATIVE_URI, ServerApiConstants.GET_ENROLLMENTS_SOAP_ACTION);
        this.startDate = startDate;
        this.programIDs = programIDs;
    }

    @Override
    protected SoapMessageBuilder.GetEnrollmentsParam createParams() throws Exception {
        List<Integer> programs = SoapMessageBuilder.toIntegerList(programIDs);
        // removeAll drops every occurrence of each excluded id, because Integer compares by value.
        // If all the given programs are excluded, the list sent is empty.
        programs.removeAll(SoapMessageBuilder.toIntegerList(ApplicationConstants.CUSTOMIZATION_EXCLUDE_PROGRAM_IDS_ON_ENROLLMENT_TAB));
        Calendar end = Calendar.getInstance();
        end.setTime(startDate);
        // The end is one calendar year after startDate at the same time of day, in the default
        // time zone; Calendar.add moves the day back when the target month is shorter.
        end.add(Calendar.YEAR, 1);
        return new SoapMessageBuilder.GetEnrollmentsParam(startDate, end.getTime(), programs);
    }

    @Override
    protected GetEnrollmentsResponse parseResponse(Element result) {
        GetEnrollmentsResponse response = new GetEnrollmentsResponse();
        ArrayList<ClassSchedule> enrollments = SoapResponseParser.readClassSchedules(result, "Enrollments");
        if (!ApplicationConstants.CUSTOMIZATIONS_SHOW_UNAVAILABLE_ENROLLMENTS) {
            Iterator<ClassSchedule> it = enrollments.iterator();
            while (it.hasNext()) {
                // Only an explicit false removes an entry, so a schedule whose availability is
                // null stays. Removing through the iterator avoids a
                // ConcurrentModificationException.
                if (Boolean.FALSE.equals(it.next().getIsAvailable())) it.remove();
            }
        }
        response.setEnrollments(enrollments);
        return response;
    }
}
