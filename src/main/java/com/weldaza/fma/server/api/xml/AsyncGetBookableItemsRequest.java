/*
 * Fetches bookable appointment slots from the appointment service. The constructor keeps the
 * session type and the date range. createParams adds the gym's location from the credentials when
 * it runs, and parseResponse maps each ScheduleItems child through readScheduleItem into a list.
 * An empty reply yields an empty list, not null.
 */
package com.weldaza.fma.server.api.xml;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ServerApiConstants;
import com.weldaza.fma.model.GetBookableItemsResponse;
import com.weldaza.fma.model.ScheduleItem;
import com.weldaza.fma.server.AsyncSoapServerRequestTask;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.server.api.xml.helpers.SoapResponseParser;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Bookable appointment slots of a session type at the gym's location between two dates.
 */
public class AsyncGetBookableItemsRequest extends AsyncSoapServerRequestTask<SoapMessageBuilder.GetBookableItemsParam, GetBookableItemsResponse> {
    private final Integer sessionTypeID;
    private final Date startDate, endDate;

    public AsyncGetBookableItemsRequest(String tag, CredentialsManager credentialsManager, Integer sessionTypeID, Date startDate, Date endDate) {
        super(tag, credentialsManager, ServerApiConstants.APPOINTMENT_SERVICE_RELATIVE_URI, ServerApiConstants.GET_BOOKABLE_ITEMS_SOAP_ACTION);
        this.sessionTypeID = sessionTypeID;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    @Override
    protected SoapMessageBuilder.GetBookableItemsParam createParams() throws Exception {
        // The location is taken from getGymCredentials when the params are built, so the gym
        // current at that moment decides it; toInteger converts the stored value.
        return new SoapMessageBuilder.GetBookableItemsParam(sessionTypeID, SoapMessageBuilder.toInteger(getGymCredentials().getLocationid()), startDate, endDate);
    }

    @Override
    protected GetBookableItemsResponse parseResponse(Element result) {
        GetBookableItemsResponse response = new GetBookableItemsResponse();
        List<ScheduleItem> items = new ArrayList<ScheduleItem>();
        // Items are added in the order that children returns them, each read on its own.
        for (Element e : SoapResponseParser.children(result, "ScheduleItems")) {
            items.add(SoapResponseParser.readScheduleItem(e));
        }
        response.setScheduleItems(items);
        return response;
    }
}
