/*
 * Decodes the owner's gym list answer into three parts: a status string mapped onto
 * InitResponse.InitStatus, the gyms array through GymFactory, and an optional contact through
 * ContactFactory. AsyncInitRequest then branches on the status.
 */
package com.weldaza.fma.server.api.json.factories;

import com.weldaza.fma.model.InitResponse;

import org.json.JSONObject;

public class InitResponseFactory implements ModelFactory<InitResponse> {
    private static final String STATUS_JSON_FIELD = "status";
    private static final String GYMS_JSON_FIELD = "gyms";
    private static final String CONTACT_JSON_FIELD = "contact";

    private static InitResponseFactory factory = new InitResponseFactory();

    public static InitResponseFactory getFactory() {
        return factory;
    }

    /** An unknown status leaves the status null. */
    @Override
    public InitResponse create(JSONObject json) {
        if (json == null) return null;
        InitResponse model = new InitResponse();
        // Matching uses the exact enum name and is case-sensitive, so "has_exactly_a_gym" matches
        // nothing; a missing status is null and also matches nothing.
        String status = FactoryUtil.getString(json, STATUS_JSON_FIELD);
        for (InitResponse.InitStatus value : InitResponse.InitStatus.values()) {
            if (value.name().equals(status)) model.setStatus(value);
        }
        // A missing gyms key gives an empty list, not null.
        model.setGyms(FactoryUtil.createList(json, GYMS_JSON_FIELD, GymFactory.getFactory()));
        model.setContact(ContactFactory.getFactory().create(json.optJSONObject(CONTACT_JSON_FIELD)));
        return model;
    }
}
