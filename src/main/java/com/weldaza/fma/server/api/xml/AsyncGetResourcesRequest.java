/*
 * Asks the site service which resources of the gym's location are free for a session type between
 * two times. createParams combines the stored session type and time range with the location id
 * read from the gym credentials. parseResponse turns each child of the Resources element into a
 * Resource, keeping their order.
 */
package com.weldaza.fma.server.api.xml;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ServerApiConstants;
import com.weldaza.fma.model.GetResourcesResponse;
import com.weldaza.fma.model.Resource;
import com.weldaza.fma.server.AsyncSoapServerRequestTask;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.helpers.SoapResponseParser;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The resources (rooms) of the gym's location free for a session type between two times.
 */
public class AsyncGetResourcesRequest extends AsyncSoapServerRequestTask<SoapMessageBuilder.GetResourcesParam, GetResourcesResponse> {
    private final Date startDateTime, endDateTime;
    /**
     * A boxed Integer, so a caller may pass null; what is sent in that case is left to the
     * parameter object.
     */
    private final Integer sessionTypeID;

    public AsyncGetResourcesRequest(String tag, CredentialsManager credentialsManager, Date startDateTime, Date endDateTime, Integer sessionTypeID) {
        super(tag, credentialsManager, ServerApiConstants.SITE_SERVICE_RELATIVE_URI, ServerApiConstants.GET_RESOURCES_SOAP_ACTION);
        this.startDateTime = startDateTime;
        this.endDateTime = endDateTime;
        this.sessionTypeID = sessionTypeID;
    }

    @Override
    protected SoapMessageBuilder.GetResourcesParam createParams() throws Exception {
        // The parameter object takes the session type first and the location id second, an order
        // that differs from this constructor's. The location id string is converted with
        // toInteger.
        return new SoapMessageBuilder.GetResourcesParam(sessionTypeID, SoapMessageBuilder.toInteger(getGymCredentials().getLocationid()), startDateTime, endDateTime);
    }

    @Override
    protected GetResourcesResponse parseResponse(Element result) {
        GetResourcesResponse response = new GetResourcesResponse();
        List<Resource> resources = new ArrayList<Resource>();
        for (Element e : SoapResponseParser.children(result, "Resources")) {
            resources.add(SoapResponseParser.readResource(e));
        }
        response.setResources(resources);
        return response;
    }
}
