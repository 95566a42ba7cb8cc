/*
 * Reads the waitlist entries of the client held by the credentials manager through the data
 * service's select-data action. Each returned row becomes a WaitlistEntry with its id, class id
 * and position.
 */
package com.weldaza.fma.server.api.xml;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ServerApiConstants;
import com.weldaza.fma.model.GetWaitlistEntriesResponse;
import com.weldaza.fma.model.WaitlistEntry;
import com.weldaza.fma.server.AsyncSoapServerRequestTask;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.helpers.SoapResponseParser;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The logged-in client's waitlist entries, from the WaitlistEntries view.
 */
public class AsyncGetWaitlistEntriesSQLRequest extends AsyncSoapServerRequestTask<SoapMessageBuilder.GetWaitlistEntriesParam, GetWaitlistEntriesResponse> {
    public AsyncGetWaitlistEntriesSQLRequest(String tag, CredentialsManager credentialsManager) {
        super(tag, credentialsManager, ServerApiConstants.DATA_SERVICE_RELATIVE_URI, ServerApiConstants.SELECT_DATA_SOAP_ACTION);
    }

    @Override
    protected SoapMessageBuilder.GetWaitlistEntriesParam createParams() throws Exception {
        // The client id is read from the credentials manager when createParams runs, not when the
        // task is built, so it follows whichever client is current at that moment.
        return new SoapMessageBuilder.GetWaitlistEntriesParam(credentialsManager.getClientId());
    }

    @Override
    protected GetWaitlistEntriesResponse parseResponse(Element result) {
        GetWaitlistEntriesResponse response = new GetWaitlistEntriesResponse();
        List<WaitlistEntry> entries = new ArrayList<WaitlistEntry>();
        for (Map<String, String> row : SoapResponseParser.rows(result)) {
            WaitlistEntry entry = new WaitlistEntry();
            // The entry id is converted as a long, while ClassID and Position are integers. The
            // list keeps row order and is empty, not null, when no rows come back.
            entry.setID(SoapResponseParser.toLong(row.get("ID")));
            entry.setClassID(SoapResponseParser.toInteger(row.get("ClassID")));
            entry.setPosition(SoapResponseParser.toInteger(row.get("Position")));
            entries.add(entry);
        }
        response.setWaitlistEntries(entries);
        return response;
    }
}
