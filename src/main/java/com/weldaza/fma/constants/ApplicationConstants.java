package com.weldaza.fma.constants;

import com.weldaza.fma.util.PropertiesUtils;

/**
 * Every value here is read from properties once, when the class is first loaded, and does not
 * change afterwards. Static fields initialize top to bottom, so the settings URLs below can use
 * BASE_JSON_SERVER_URI only because it is declared above them.
 */
public class ApplicationConstants {

    // The owner id of this application
    public static final String OWNER_ID = PropertiesUtils.getStringProperty("fma.customizations.ownerId");

    // The base URI for JSON requests
    public static final String BASE_JSON_SERVER_URI = PropertiesUtils.getStringProperty("fma.application.json_server");

    // The base URI for soap requests
    public static final String BASE_SOAP_SERVER_URI = PropertiesUtils.getStringProperty("mbo.application.soap_server");

    /***URL templates*****/

    public static final String WEB_PAYMENT_URL = PropertiesUtils.getStringProperty("mbo.application.web_payment");
    public static final String WEB_LOGOUT_URL = PropertiesUtils.getStringProperty("mbo.application.web_logout");
    public static final String PKV_API_URI = PropertiesUtils.getStringProperty("pkv.application.api_server");

    // URLs for the settings tile
    public static final String SETTINGS_TOS_URL = PropertiesUtils.getStringProperty("fma.settings.tos", BASE_JSON_SERVER_URI + "/mobileapp/tos.html");
    /**
     * Like the TOS URL above, the default is the JSON server base followed by a fixed page path,
     * so a base B gives B + "/mobileapp/faq.html". If the base itself were null, Java
     * concatenation would put the text "null" in front of the path.
     */
    public static final String SETTINGS_FAQ_URL = PropertiesUtils.getStringProperty("fma.settings.faq", BASE_JSON_SERVER_URI + "/mobileapp/faq.html");
    public static final String SETTINGS_PRIVACY_URL = PropertiesUtils.getStringProperty("fma.settings.privacy", BASE_JSON_SERVER_URI + "/mobileapp/privacy.html");

    /** Minimum required password length when signing up or logging in */
    public static final int MIN_LOGIN_PASSWORD_LENGTH = 6;

    /** Key used to access flurry */
    public static final String FLURRY_API_KEY = PropertiesUtils.getStringProperty("fma.flurry_key");

    // Project id used by the GCM Library
    public static final String GCM_PROJECT_ID = PropertiesUtils.getStringProperty("fma.gcm_project_id");

    /***Customizations*****/
    // When true, Canceled Classes are not shown
    public static final boolean CUSTOMIZATION_HIDE_CANCELLED_CLASSES = PropertiesUtils.getBooleanProperty("fma.customizations.hideCanceledClasses");

    // Hide the room information
    public static final boolean CUSTOMIZATION_HIDE_CLASS_ROOM_INFORMATION = PropertiesUtils.getBooleanProperty("fma.customizations.hideClassRoomInformation");

    // Show the title of a contact
    public static final boolean CUSTOMIZATION_SHOW_CONTACT_TITLE = PropertiesUtils.getBooleanProperty("fma.customizations.showContactTitle");

    // don't show the address for calendar items added.
    public static final boolean CUSTOMIZATIONS_HIDE_CALENDAR_ADDRESS = PropertiesUtils.getBooleanProperty("fma.customizations.hideCalendarAddress");

    // Send an email when booking an appointment
    public static final boolean CUSTOMIZATION_APPOINTMENT_SEND_EMAIL = PropertiesUtils.getBooleanProperty("fma.customizations.sendEmailConfirmation");

    // Show the alert for new user
    public static final boolean CUSTOMIZATION_SHOW_CREATE_ACCOUNT_ALERT = PropertiesUtils.getBooleanProperty("fma.customizations.showCreateAccountAlert");

    // Show the add to calendar prompt after booking classes/appointments
    public static final boolean CUSTOMIZATIONS_SHOW_ADD_TO_CALENDAR_PROMPT = PropertiesUtils.getBooleanProperty("fma.customizations.showAddToCalendarPrompt");

    // If enabled, unavailable enrollments will still be shown
    public static final boolean CUSTOMIZATIONS_SHOW_UNAVAILABLE_ENROLLMENTS = PropertiesUtils.getBooleanProperty("fma.customizations.showUnavailableEnrollments");

    // If enabled, prevents the purchase/enrollment of anything.
    public static final boolean CUSTOMIZATIONS_DISABLE_CHECKOUT = PropertiesUtils.getBooleanProperty("fma.customizations.disableCheckout");

    // If enabled, prevents the phone number from being reformatted
    public static final boolean CUSTOMIZATIONS_DISABLE_PHONE_FORMATTING = PropertiesUtils.getBooleanProperty("fma.customizations.disablePhoneFormatting");

    // Darkening factor for the schedule time boxes, 0.9 by default
    public static final float CUSTOMIZATIONS_SCHEDULE_TIME_BOX_DARKENING = PropertiesUtils.getFloatProperty("fma.customizations.scheduleTimeBoxDarkening", 0.9f);

    // Exclude the specified Program IDs, comma separated entry
    public static final String[] CUSTOMIZATION_EXCLUDE_PROGRAM_IDS = PropertiesUtils.getStringProperty("fma.customizations.excludeProgramIDs").split(",");

    // Exclude the specified Program IDs in the enrollment tab, comma separated entry
    public static final String[] CUSTOMIZATION_EXCLUDE_PROGRAM_IDS_ON_ENROLLMENT_TAB = PropertiesUtils.getStringProperty("fma.customizations.excludeProgramIDsOnEnrollmentTab").split(",");

    // If enabled, shows the session type name in the schedule
    public static final boolean CUSTOMIZATIONS_SHOW_SESSION_TYPE_NAME_IN_SCHEDULE = PropertiesUtils.getBooleanProperty("fma.customizations.showSessionTypeNameInSchedule");

    /**
     * Lowercased before splitting, so every entry is lower case and anything compared against it
     * needs lowercasing too. toLowerCase() uses the default locale. split keeps spaces beside the
     * commas, so "Class, Series" yields "class" and " series".
     */
    public static final String [] CUSTOMIZATION_BUY_SERVICES_FILTER = PropertiesUtils.getStringProperty("fma.customizations.buyServicesFilter").toLowerCase().split(",");

    public static final boolean CUSTOMIZATIONS_USE_CUSTOM_SHARE_MESSAGE = PropertiesUtils.getBooleanProperty("fma.customizations.useCustomShareMessage");

    /** Pattern used to validate the email */
    public static final String EMAIL_VALIDATION_PATTERN = "[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?";
}
