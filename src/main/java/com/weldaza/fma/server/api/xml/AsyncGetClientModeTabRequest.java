/*
 * Reads the site's tab definitions through the data service's select-data action. createParams
 * builds a parameter with no inputs. parseResponse turns each result row, a map from column name
 * to text, into an MBOTab. A missing column reads as null from the map and goes through the
 * converter as null, except SortOrder, which falls back to 0.
 */
package com.weldaza.fma.server.api.xml;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ServerApiConstants;
import com.weldaza.fma.model.GetClientModeTabResponse;
import com.weldaza.fma.model.MBOTab;
import com.weldaza.fma.server.AsyncSoapServerRequestTask;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.helpers.SoapResponseParser;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads the site's booking tabs from the ClientModeTabs view.
 */
public class AsyncGetClientModeTabRequest extends AsyncSoapServerRequestTask<SoapMessageBuilder.GetClientModeTabsParam, GetClientModeTabResponse> {

    public AsyncGetClientModeTabRequest(String tag, CredentialsManager credentialsManager) {
        super(tag, credentialsManager, ServerApiConstants.DATA_SERVICE_RELATIVE_URI, ServerApiConstants.SELECT_DATA_SOAP_ACTION);
    }

    @Override
    protected SoapMessageBuilder.GetClientModeTabsParam createParams() {
        return new SoapMessageBuilder.GetClientModeTabsParam();
    }

    @Override
    protected GetClientModeTabResponse parseResponse(Element result) {
        GetClientModeTabResponse response = new GetClientModeTabResponse();
        List<MBOTab> tabs = new ArrayList<MBOTab>();
        for (Map<String, String> row : SoapResponseParser.rows(result)) {
            MBOTab tab = new MBOTab();
            // Numeric and boolean columns pass through toInteger and toBoolean; Name, ProgramIDs
            // and Data are kept as raw strings.
            tab.setTabID(SoapResponseParser.toInteger(row.get("TabID")));
            tab.setName(row.get("Name"));
            Integer sortOrder = SoapResponseParser.toInteger(row.get("SortOrder"));
            // A null SortOrder becomes 0, so a row without that column sorts as 0 instead of
            // unboxing null.
            tab.setSortOrder(sortOrder == null ? 0 : sortOrder);
            tab.setIsReservation(SoapResponseParser.toBoolean(row.get("IsReservation")));
            tab.setIsEnrollment(SoapResponseParser.toBoolean(row.get("IsEnrollment")));
            tab.setIsAppointment(SoapResponseParser.toBoolean(row.get("IsAppointment")));
            tab.setProgramIDs(row.get("ProgramIDs"));
            tab.setData(row.get("Data"));
            tabs.add(tab);
        }
        response.setMboTabs(tabs);
        return response;
    }
}
