/*
 * Holds every string the app needs to address its servers: JSON field names, relative REST path
 * templates, push-notification paths, SOAP service paths and SOAP action names. The templates use
 * indexed specifiers such as %1$s and %2$s, so callers fill them with String.format. Each SOAP
 * action is the namespace constant followed by "/" and an operation name. Because every field is a
 * static final String set from literals, each is a compile-time constant: its value is inlined
 * wherever it is used. The class keeps no state and has no methods.
 */
package com.weldaza.fma.constants;

/**
 * Constant helper for used to communicate with the server.
 */
public class ServerApiConstants {

    // This is the property on a json response that has, if available, the error message.
    public static final String MESSAGE_JSON_FIELD = "message";

    // This is the property on a json response that has, if available, the returned result.
    public static final String RESULT_JSON_FIELD = "result";

    // URIs used for connecting to the mind body apis
    public static final String FORMAT_PARAM = "format";
    /**
     * Value that goes with FORMAT_PARAM when the pair is sent as a name and a value.
     */
    public static final String FORMAT_JSON_VALUE = "json";

    /**
     * Each of these paths takes one argument. For example, String.format(CHECK_USER_URI_TEMPLATE,
     * "42") gives "/api2/check_user/42".
     */
    public static final String CHECK_USER_URI_TEMPLATE = "/api2/check_user/%1$s";
    public static final String CHECK_GYM_URI_TEMPLATE = "/api2/check_gym/%1$s";
    public static final String ALL_GYM_URI_TEMPLATE = "/api2/all_gym/%1$s";
    public static final String GYM_URI_TEMPLATE = "/api2/gym/%1$s";
    public static final String PROMOS_URI_TEMPLATE = "/api2/promos/%1$s";

    /**
     * The argument fills the segment after "business/". ADD_CLIENT, GET_PERKS, REFER_CLIENT and
     * REDEEM_PERK have no other placeholder.
     */
    public static final String PKV_METHOD_ADD_CLIENT = "/v1/business/%1$s/customer.json";
    /**
     * Takes two indexed arguments, so their order matters. Formatting with "7" and "a" yields
     * "/v1/business/7/connection/a.json".
     */
    public static final String PKV_METHOD_GET_BALANCE_WITH_EMAIL = "/v1/business/%1$s/connection/%2$s.json";
    /**
     * The same shape as the balance path, with "/voucher" added before ".json".
     */
    public static final String PKV_METHOD_GET_VOUCHERS_WITH_EMAIL = "/v1/business/%1$s/connection/%2$s/voucher.json";
    public static final String PKV_METHOD_GET_PERKS = "/v1/business/%1$s/perk.json";
    public static final String PKV_METHOD_REFER_CLIENT ="/v1/business/%1$s/referral.json";
    public static final String PKV_METHOD_REDEEM_PERK ="/v1/business/%1$s/connection.json";

    // This is used for push notifications via Gcm.  They allow the user to register or unregister a device.
    public static final String GCM_REGISTER_URI_TEMPLATE = "/gcm/registerDevice";
    /**
     * Despite the TEMPLATE suffix, the gcm paths have no placeholders. String.format returns them
     * unchanged, so they can be used as they are.
     */
    public static final String GCM_UNREGISTER_URI_TEMPLATE = "/gcm/unRegisterDevice";
    public static final String GCM_READ_MESSAGE_URI_TEMPLATE = "/gcm/readMessage";
    /**
     * Unlike the three /gcm paths above it, this one sits under /api2.
     */
    public static final String GCM_GET_MESSAGES_URI_TEMPLATE = "/api2/getAndroidMessages";

    // Used to encrypt and decrypt values
    public final static String ENCRYPT_SECRET = "YOUR_ENCRYPT_SECRET";


    /**************************************** Soap Actions **************************************************************************************/

    public static final String SOAP_XMLNS_MINDBODY = "http://clients.mindbodyonline.com/api/0_5";

    // Path variables to access the services
    public static final String APPOINTMENT_SERVICE_RELATIVE_URI = "/0_5/AppointmentService.asmx";
    /**
     * Every service path sits under /0_5, the same version segment that ends the SOAP namespace.
     */
    public static final String CLASS_SERVICE_RELATIVE_URI = "/0_5/ClassService.asmx";
    public static final String CLIENT_SERVICE_RELATIVE_URI = "/0_5/ClientService.asmx";
    public static final String SALE_SERVICE_RELATIVE_URI = "/0_5/SaleService.asmx";
	public static final String SITE_SERVICE_RELATIVE_URI = "/0_5/SiteService.asmx";
    public static final String STAFF_SERVICE_RELATIVE_URI = "/0_5/StaffService.asmx";
    public static final String DATA_SERVICE_RELATIVE_URI = "/0_5/DataService.asmx";

    /**
     * Every action below is built the same way. This one is the namespace followed by
     * "/AddClientsToClasses", folded into one constant at compile time. Changing
     * SOAP_XMLNS_MINDBODY changes all of them, but code that uses them only picks up the change
     * once it is recompiled.
     */
    public static final String ADD_CLIENTS_TO_CLASSES_SOAP_ACTION = SOAP_XMLNS_MINDBODY + "/AddClientsToClasses";
    public static final String ADD_CLIENTS_TO_ENROLLMENTSS_SOAP_ACTION = SOAP_XMLNS_MINDBODY + "/AddClientsToEnrollments";
    public static final String ADD_OR_UPDATE_APPOINTMENT_SOAP_ACTION = SOAP_XMLNS_MINDBODY + "/AddOrUpdateAppointments";
    public static final String ADD_OR_UPDATE_CLIENT_SOAP_ACTION = SOAP_XMLNS_MINDBODY + "/AddOrUpdateClients";
    public static final String CHECKOUT_SHOPPINGCART_SOAP_ACTION = SOAP_XMLNS_MINDBODY + "/CheckoutShoppingCart";
    public static final String GET_ACCEPTED_CARD_TYPE_SOAP_ACTION = SOAP_XMLNS_MINDBODY + "/GetAcceptedCardType";
    public static final String GET_ACTIVE_SESSION_TIMES_SOAP_ACTION = SOAP_XMLNS_MINDBODY + "/GetActiveSessionTimes";
    public static final String GET_BOOKABLE_ITEMS_SOAP_ACTION = SOAP_XMLNS_MINDBODY + "/GetBookableItems";
    public static final String GET_CLASSES_SOAP_ACTION = SOAP_XMLNS_MINDBODY + "/GetClasses";
    public static final String GET_CLASS_SCHEDULES_SOAP_ACTION = SOAP_XMLNS_MINDBODY + "/GetClassSchedules";
    public static final String GET_CLASS_VISITS_SOAP_ACTION = SOAP_XMLNS_MINDBODY + "/GetClassVisits";
    public static final String GET_CLIENTS_SOAP_ACTION = SOAP_XMLNS_MINDBODY + "/GetClients";
    public static final String GET_CLIENT_ACCOUNT_BALANCES_SOAP_ACTION = SOAP_XMLNS_MINDBODY + "/GetClientAccountBalances";
    public static final String GET_CLIENT_REFERRAL_TYPES_SOAP_ACTION = SOAP_XMLNS_MINDBODY + "/GetClientReferralTypes";
    public static final String GET_CLIENT_SERVICES_SOAP_ACTION = SOAP_XMLNS_MINDBODY + "/GetClientServices";
    public static final String GET_CLIENT_SCHEDULE_SOAP_ACTION = SOAP_XMLNS_MINDBODY + "/GetClientSchedule";
    public static final String GET_CLIENT_VISITS_SOAP_ACTION = SOAP_XMLNS_MINDBODY + "/GetClientVisits";
    public static final String GET_ENROLLMENTS_SOAP_ACTION = SOAP_XMLNS_MINDBODY + "/GetEnrollments";
    public static final String GET_LOCATIONS_SOAP_ACTION = SOAP_XMLNS_MINDBODY + "/GetLocations";
    public static final String GET_PROGRAMS_SOAP_ACTION = SOAP_XMLNS_MINDBODY + "/GetPrograms";
    /**
     * The operation name here is GetClientPurchases, which is longer than the constant's name
     * suggests.
     */
    public static final String GET_PURCHASES_SOAP_ACTION = SOAP_XMLNS_MINDBODY + "/GetClientPurchases";
    public static final String GET_REQUIRED_CLIENT_FIELDS_SOAP_ACTION = SOAP_XMLNS_MINDBODY + "/GetRequiredClientFields";
    public static final String GET_RESOURCES_SOAP_ACTION = SOAP_XMLNS_MINDBODY + "/GetResources";
    public static final String GET_SERVICES_SOAP_ACTION = SOAP_XMLNS_MINDBODY + "/GetServices";
    public static final String GET_STAFF_SOAP_ACTION = SOAP_XMLNS_MINDBODY + "/GetStaff";
    public static final String REMOVE_CLIENT_FROM_CLASSES_SOAP_ACTION = SOAP_XMLNS_MINDBODY + "/RemoveClientsFromClasses";
    public static final String REMOVE_WAITLIST_SOAP_ACTION = SOAP_XMLNS_MINDBODY + "/RemoveFromWaitlist";
    public static final String SEND_NEW_PASSWORD_SOAP_ACTION = SOAP_XMLNS_MINDBODY + "/SendUserNewPassword";
    public static final String UPDATE_CLIENT_VISITS_SOAP_ACTION = SOAP_XMLNS_MINDBODY + "/UpdateClientVisits";
    public static final String VALIDATE_LOGIN_SOAP_ACTION = SOAP_XMLNS_MINDBODY + "/ValidateLogin";

    /**
     * These two actions use the same namespace pattern as the ones above; their operation names
     * end in Xml.
     */
    public static final String SELECT_DATA_SOAP_ACTION = SOAP_XMLNS_MINDBODY + "/SelectDataXml";
    public static final String FUNCTION_DATA_XML_SOAP_ACTION = SOAP_XMLNS_MINDBODY + "/FunctionDataXml";
}
