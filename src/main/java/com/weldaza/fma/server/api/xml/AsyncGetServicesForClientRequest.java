/*
 * Reads the services catalogue through the data service's select-data action and maps each
 * returned row to a Service. createParams builds a parameter object without arguments.
 * parseResponse copies six columns per row, keeping ID, Name, Description and TypeGroup as strings
 * and converting TypeGroupID and CategoryID to integers.
 */
package com.weldaza.fma.server.api.xml;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ServerApiConstants;
import com.weldaza.fma.model.GetServicesResponse;
import com.weldaza.fma.model.Service;
import com.weldaza.fma.server.AsyncSoapServerRequestTask;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.helpers.SoapResponseParser;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The online services catalogue (ServicesCatalog view) with the type group, description and
 * category of each service; the caller keeps the services of GetServices found here. The same for
 * every client.
 */
public class AsyncGetServicesForClientRequest extends AsyncSoapServerRequestTask<SoapMessageBuilder.GetServicesCatalogParam, GetServicesResponse> {
    public AsyncGetServicesForClientRequest(String tag, CredentialsManager credentialsManager, String clientID) {
        super(tag, credentialsManager, ServerApiConstants.DATA_SERVICE_RELATIVE_URI, ServerApiConstants.SELECT_DATA_SOAP_ACTION);
    }

    @Override
    protected SoapMessageBuilder.GetServicesCatalogParam createParams() throws Exception {
        return new SoapMessageBuilder.GetServicesCatalogParam();
    }

    @Override
    protected GetServicesResponse parseResponse(Element result) {
        GetServicesResponse response = new GetServicesResponse();
        List<Service> services = new ArrayList<Service>();
        // Rows arrive as maps from column name to text. One Service is created per row in row
        // order, and no rows gives an empty list.
        for (Map<String, String> row : SoapResponseParser.rows(result)) {
            Service service = new Service();
            // Unlike the SessionType and MBOPromo ids, the service id stays a string, the same
            // form the promo's ServiceID column uses.
            service.setId(row.get("ID"));
            service.setName(row.get("Name"));
            service.setDescription(row.get("Description"));
            service.setTypeGroup(row.get("TypeGroup"));
            service.setTypeGroupID(SoapResponseParser.toInteger(row.get("TypeGroupID")));
            service.setCategoryID(SoapResponseParser.toInteger(row.get("CategoryID")));
            services.add(service);
        }
        response.setServices(services);
        return response;
    }
}
