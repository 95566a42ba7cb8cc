/*
 * Reads appointment session types for a set of programs through the data service's select-data
 * action. The constructor keeps the program ids as one string, and createParams passes that string
 * as is. parseResponse builds a SessionType from each returned row.
 */
package com.weldaza.fma.server.api.xml;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ServerApiConstants;
import com.weldaza.fma.model.GetSessionTypesResponse;
import com.weldaza.fma.model.SessionType;
import com.weldaza.fma.server.AsyncSoapServerRequestTask;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.helpers.SoapResponseParser;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The online-bookable appointment session types of the given programs (comma-separated ids), from
 * the SessionTypes view.
 */
public class AsyncGetSessionTypesSQLRequest extends AsyncSoapServerRequestTask<SoapMessageBuilder.GetSessionTypesParam, GetSessionTypesResponse> {
    private final String programIDs;

    public AsyncGetSessionTypesSQLRequest(String tag, CredentialsManager credentialsManager, String programIDs) {
        super(tag, credentialsManager, ServerApiConstants.DATA_SERVICE_RELATIVE_URI, ServerApiConstants.SELECT_DATA_SOAP_ACTION);
        this.programIDs = programIDs;
    }

    @Override
    protected SoapMessageBuilder.GetSessionTypesParam createParams() throws Exception {
        // The id string is not parsed or filtered here. The enrollments request, by contrast,
        // turns its ids into integers and removes excluded programs.
        return new SoapMessageBuilder.GetSessionTypesParam(programIDs);
    }

    @Override
    protected GetSessionTypesResponse parseResponse(Element result) {
        GetSessionTypesResponse response = new GetSessionTypesResponse();
        List<SessionType> sessionTypes = new ArrayList<SessionType>();
        for (Map<String, String> row : SoapResponseParser.rows(result)) {
            SessionType sessionType = new SessionType();
            // ID and DefaultTimeLength are converted to integers by the parser, while Name,
            // Description and ProgramName are kept as text.
            sessionType.setId(SoapResponseParser.toInteger(row.get("ID")));
            sessionType.setName(row.get("Name"));
            sessionType.setDescription(row.get("Description"));
            sessionType.setProgramName(row.get("ProgramName"));
            sessionType.setDefaultTimeLength(SoapResponseParser.toInteger(row.get("DefaultTimeLength")));
            sessionTypes.add(sessionType);
        }
        // Session types keep row order, and an empty result gives an empty list.
        response.setSessionTypes(sessionTypes);
        return response;
    }
}
