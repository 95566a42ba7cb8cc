/*
 * Builds one page of push messages from the server's total count and the page's message objects,
 * each decoded by AndroidMessageFactory. The total and the list are read separately, so the list
 * size is the size of the page, not the total. A missing messages key gives an empty list while
 * the total stays null.
 */
package com.weldaza.fma.server.api.json.factories;

import com.weldaza.fma.model.GetAndroidMessagesResponse;

import org.json.JSONObject;

public class GetAndroidMessagesResponseFactory implements ModelFactory<GetAndroidMessagesResponse> {
    private static final String TOTAL_JSON_FIELD = "total";
    private static final String MESSAGES_JSON_FIELD = "messages";

    private static GetAndroidMessagesResponseFactory factory = new GetAndroidMessagesResponseFactory();

    public static GetAndroidMessagesResponseFactory getFactory() {
        return factory;
    }

    @Override
    public GetAndroidMessagesResponse create(JSONObject json) {
        if (json == null) return null;
        GetAndroidMessagesResponse model = new GetAndroidMessagesResponse();
        model.setTotal(FactoryUtil.getInteger(json, TOTAL_JSON_FIELD));
        model.setMessages(FactoryUtil.createList(json, MESSAGES_JSON_FIELD, AndroidMessageFactory.getFactory()));
        return model;
    }
}
