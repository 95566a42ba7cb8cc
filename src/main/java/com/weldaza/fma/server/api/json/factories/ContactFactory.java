/*
 * Copies a flat contact object, key by key, into a Contact: the gym id, the site, location and
 * source credentials, the title and address, free text for each weekday, and the phone, email,
 * website and comments. Every scalar goes through FactoryUtil.getString, so a number in the JSON
 * arrives as its text and a missing or null key gives null. The one nested part, extra_links, is
 * decoded by ExtraLinkFactory and only when present. GymInfoFactory and InitResponseFactory both
 * use this factory for their nested "contact" objects.
 */
package com.weldaza.fma.server.api.json.factories;

import com.weldaza.fma.model.Contact;

import org.json.JSONObject;

/**
 * Builds the gym's Contact, which also carries the gym's MBO credentials (site, location, source
 * name and password).
 */
public class ContactFactory implements ModelFactory<Contact> {
    private static final String GYM_ID_JSON_FIELD = "gym_id";
    /**
     * Keys are matched exactly; siteid and locationid have no underscore, while source_name and
     * the rest use one.
     */
    private static final String SITEID_JSON_FIELD = "siteid";
    private static final String LOCATIONID_JSON_FIELD = "locationid";
    private static final String SOURCE_NAME_JSON_FIELD = "source_name";
    private static final String SOURCE_PASSWORD_JSON_FIELD = "source_password";
    private static final String TITLE_JSON_FIELD = "title";
    private static final String ADDRESS_JSON_FIELD = "address";
    private static final String MONDAY_JSON_FIELD = "monday";
    private static final String TUESDAY_JSON_FIELD = "tuesday";
    private static final String WEDNESDAY_JSON_FIELD = "wednesday";
    private static final String THURSDAY_JSON_FIELD = "thursday";
    private static final String FRIDAY_JSON_FIELD = "friday";
    private static final String SATURDAY_JSON_FIELD = "saturday";
    private static final String SUNDAY_JSON_FIELD = "sunday";
    private static final String COMMENTS_JSON_FIELD = "comments";
    private static final String PHONE_JSON_FIELD = "phone";
    private static final String EMAIL_JSON_FIELD = "email";
    private static final String WEBSITE_JSON_FIELD = "website";
    private static final String EXTRA_LINKS_JSON_FIELD = "extra_links";

    private static ContactFactory factory = new ContactFactory();

    public static ContactFactory getFactory() {
        return factory;
    }

    @Override
    public Contact create(JSONObject json) {
        if (json == null) return null;
        Contact model = new Contact();
        model.setGymId(FactoryUtil.getString(json, GYM_ID_JSON_FIELD));
        // Credentials are kept as text, so a numeric siteid such as 123 is stored as "123".
        model.setSiteid(FactoryUtil.getString(json, SITEID_JSON_FIELD));
        model.setLocationid(FactoryUtil.getString(json, LOCATIONID_JSON_FIELD));
        model.setSourceName(FactoryUtil.getString(json, SOURCE_NAME_JSON_FIELD));
        model.setSourcePassword(FactoryUtil.getString(json, SOURCE_PASSWORD_JSON_FIELD));
        model.setTitle(FactoryUtil.getString(json, TITLE_JSON_FIELD));
        model.setAddress(FactoryUtil.getString(json, ADDRESS_JSON_FIELD));
        // Each weekday value is kept as free text and is not parsed into times.
        model.setMonday(FactoryUtil.getString(json, MONDAY_JSON_FIELD));
        model.setTuesday(FactoryUtil.getString(json, TUESDAY_JSON_FIELD));
        model.setWednesday(FactoryUtil.getString(json, WEDNESDAY_JSON_FIELD));
        model.setThursday(FactoryUtil.getString(json, THURSDAY_JSON_FIELD));
        model.setFriday(FactoryUtil.getString(json, FRIDAY_JSON_FIELD));
        model.setSaturday(FactoryUtil.getString(json, SATURDAY_JSON_FIELD));
        model.setSunday(FactoryUtil.getString(json, SUNDAY_JSON_FIELD));
        model.setComments(FactoryUtil.getString(json, COMMENTS_JSON_FIELD));
        model.setPhone(FactoryUtil.getString(json, PHONE_JSON_FIELD));
        model.setEmail(FactoryUtil.getString(json, EMAIL_JSON_FIELD));
        model.setWebsite(FactoryUtil.getString(json, WEBSITE_JSON_FIELD));
        // The guard leaves extraLinks unset when the key is missing or JSON null, so the model
        // keeps its own default and does not get an empty list. A value that is present but not an
        // array still gives an empty list, and entries that are not objects are skipped.
        if (!json.isNull(EXTRA_LINKS_JSON_FIELD)) {
            model.setExtraLinks(FactoryUtil.createList(json, EXTRA_LINKS_JSON_FIELD, ExtraLinkFactory.getFactory()));
        }
        return model;
    }
}
