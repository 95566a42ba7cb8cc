/*
 * Builds SOAP request bodies as plain strings with a StringBuilder. buildMessage writes the
 * envelope, the operation element and a common header of source credentials, detail level and
 * paging, then lends its builder to a SoapParam subclass, whose appendFields writes that
 * operation's own elements through the shared helpers el, open, close and the list writers. The
 * builder is set on the param only for the span of buildMessage, so the helpers work only while it
 * runs. Text is XML-escaped and dates get one fixed pattern. Ids that are spliced into
 * SelectDataXml SQL text first pass number, which allows only an optional minus sign and digits.
 */
package com.weldaza.fma.server.api.xml.helpers;

import com.weldaza.fma.constants.ServerApiConstants;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.ClientCreditCard;
import com.weldaza.fma.model.Contact;
import com.weldaza.fma.model.Service;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds the SOAP 1.1 request envelopes of the MBO API 0_5. Each operation has its own *Param
 * holder that writes the operation's request fields.
 */
public class SoapMessageBuilder {

    /**
     * Local wall time to the second with no zone offset; SimpleDateFormat uses the JVM default
     * time zone.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * The xsi namespace is declared here because openTyped writes xsi:type attributes.
     */
    private static final String SOAP_ENVELOPE_START = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
            + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soap:Body>";
    private static final String SOAP_ENVELOPE_END = "</soap:Body></soap:Envelope>";

    /** Builds the whole envelope of the named operation with the given param's fields. */
    public static String buildMessage(Contact credentials, String op, SoapParam param) {
        StringBuilder sb = new StringBuilder(SOAP_ENVELOPE_START);
        // The operation element declares the default namespace, so every field written inside it
        // belongs to that namespace.
        sb.append('<').append(op).append(" xmlns=\"").append(ServerApiConstants.SOAP_XMLNS_MINDBODY).append("\"><Request>");
        // The param's helpers append into this same builder, so their output lands between the
        // header and the closing tags.
        param.sb = sb;
        param.open("SourceCredentials");
        param.el("SourceName", credentials.getSourceName());
        param.el("Password", credentials.getSourcePassword());
        // The site id goes through toInteger, so a non-numeric siteid throws
        // IllegalArgumentException before any string is returned.
        param.ints("SiteIDs", toInteger(credentials.getSiteid()));
        param.close("SourceCredentials");
        param.el("XMLDetail", "Full");
        // A page size of zero, the default, leaves PageSize out; params that override getPageSize
        // with 1000 send it.
        if (param.getPageSize() > 0) {
            param.el("PageSize", param.getPageSize());
        }
        // The page index is always 0, so only the first page is requested.
        param.el("CurrentPageIndex", 0);
        param.appendFields();
        sb.append("</Request></").append(op).append('>').append(SOAP_ENVELOPE_END);
        // Detaches the builder; any helper call on this param outside buildMessage would then
        // throw NullPointerException.
        param.sb = null;
        return sb.toString();
    }

    public static String escape(String s) {
        // The ampersand is replaced first so the entities made by the later replacements are not
        // escaped again; "a<b&c" becomes "a&lt;b&amp;c".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    /** Returns the text as an Integer, or throws IllegalArgumentException when it is no number. */
    public static Integer toInteger(String s) {
        // The check in number allows up to 18 digits but Integer.valueOf only fits int, so
        // "9999999999" passes the check and then throws NumberFormatException, which is still an
        // IllegalArgumentException.
        return Integer.valueOf(number(s));
    }

    /** Returns the text when it is a plain decimal number (an id, maybe negative), or throws. */
    public static String number(String s) {
        // Surrounding spaces are trimmed before the check: " -7 " gives "-7", while null, "",
        // "1.5" and "1e3" all throw.
        if (s == null || !s.trim().matches("-?\\d{1,18}")) {
            throw new IllegalArgumentException("Not a numeric id: " + s);
        }
        return s.trim();
    }

    /** Splits a comma-separated id list, dropping blanks; every entry must be a number. */
    public static List<Integer> toIntegerList(String... csvs) {
        List<Integer> list = new ArrayList<Integer>();
        // A null array or a null entry adds nothing, and blank pieces are skipped: "1, ,3" gives
        // [1, 3], but "1,x" throws.
        if (csvs != null) {
            for (String csv : csvs) {
                if (csv == null) continue;
                for (String s : csv.split(",")) {
                    if (s.trim().length() > 0) list.add(toInteger(s));
                }
            }
        }
        return list;
    }

    public static String amount(double value) {
        // new BigDecimal(double) keeps the exact binary value before rounding half up, so 0.125
        // gives "0.13" but 2.675, stored just below that value, gives "2.67"; toPlainString avoids
        // exponent notation.
        return new BigDecimal(value).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
    }

    /** A request holder of one operation; writes its fields after the common header. */
    public abstract static class SoapParam {
        /**
         * Non-null only while buildMessage runs; the outer class sets it directly.
         */
        private StringBuilder sb;

        /**
         * Zero means buildMessage writes no PageSize element.
         */
        protected int getPageSize() {
            return 0;
        }

        /**
         * The default writes nothing, so params that do not override it send only the common
         * header.
         */
        protected void appendFields() {
        }

        protected void open(String name) {
            sb.append('<').append(name).append('>');
        }

        protected void openTyped(String name, String xsiType) {
            sb.append('<').append(name).append(" xsi:type=\"").append(xsiType).append("\">");
        }

        protected void close(String name) {
            sb.append("</").append(name).append('>');
        }

        /** Writes <name>value</name>; a null value writes nothing. */
        protected void el(String name, Object value) {
            if (value == null) return;
            // A new formatter is created on each call, so no SimpleDateFormat is shared between
            // calls; other values use toString, so a boolean becomes "true" or "false" and a
            // number its decimal form, and the text is then escaped.
            String text = value instanceof Date ? new SimpleDateFormat(DATE_FORMAT, Locale.US).format((Date) value) : escape(value.toString());
            open(name);
            sb.append(text);
            close(name);
        }

        /** Writes <name><ID>id</ID></name>; a null id leaves the element empty. */
        protected void idElement(String name, Object id) {
            // The wrapper is always written, so a null id still yields an empty element such as
            // <Staff></Staff>.
            open(name);
            el("ID", id);
            close(name);
        }

        protected void ints(String name, Integer... ids) {
            list(name, "int", ids);
        }

        protected void ints(String name, List<Integer> ids) {
            // The list must not be null; the callers that may pass null check it first.
            list(name, "int", ids.toArray());
        }

        protected void strings(String name, String... values) {
            list(name, "string", values);
        }

        /**
         * Null entries are skipped by el, so a single null id gives an empty wrapper:
         * ints("ClassScheduleIDs", (Integer) null) writes <ClassScheduleIDs></ClassScheduleIDs>.
         */
        private void list(String name, String item, Object[] values) {
            open(name);
            for (Object v : values) el(item, v);
            close(name);
        }
    }

    /************************************ ClassService ************************************/

    public static class GetClassesParam extends SoapParam {
        private final Date startDateTime, endDateTime;
        private final List<Integer> programIDs, classDescriptionIDs;
        private final String clientID;
        private final boolean hideCanceledClasses;

        public GetClassesParam(Date startDateTime, Date endDateTime, List<Integer> programIDs, List<Integer> classDescriptionIDs,
                               String clientID, boolean hideCanceledClasses) {
            this.startDateTime = startDateTime;
            this.endDateTime = endDateTime;
            this.programIDs = programIDs;
            this.classDescriptionIDs = classDescriptionIDs;
            this.clientID = clientID;
            this.hideCanceledClasses = hideCanceledClasses;
        }

        protected int getPageSize() { return 1000; }

        protected void appendFields() {
            // An empty or null program list omits ProgramIDs, but a non-null empty
            // classDescriptionIDs still writes an empty ClassDescriptionIDs element.
            if (programIDs != null && !programIDs.isEmpty()) ints("ProgramIDs", programIDs);
            if (classDescriptionIDs != null) ints("ClassDescriptionIDs", classDescriptionIDs);
            el("StartDateTime", startDateTime);
            el("EndDateTime", endDateTime);
            el("ClientID", clientID);
            // A boolean is never null, so HideCanceledClasses is always sent.
            el("HideCanceledClasses", hideCanceledClasses);
        }
    }

    public static class GetClassSchedulesParam extends SoapParam {
        private final Integer classScheduleID;
        private final Date startDate, endDate;

        public GetClassSchedulesParam(Integer classScheduleID, Date startDate, Date endDate) {
            this.classScheduleID = classScheduleID;
            this.startDate = startDate;
            this.endDate = endDate;
        }

        protected void appendFields() {
            // A null schedule id writes an empty ClassScheduleIDs list rather than leaving it out.
            ints("ClassScheduleIDs", classScheduleID);
            el("StartDate", startDate);
            el("EndDate", endDate);
        }
    }

    public static class GetClassVisitsParam extends SoapParam {
        private final Integer classID;

        public GetClassVisitsParam(Integer classID) {
            this.classID = classID;
        }

        protected void appendFields() {
            el("ClassID", classID);
        }
    }

    public static class AddClientsToClassesParam extends SoapParam {
        private final String clientID;
        private final Integer[] classIDs;
        private final boolean waitlist, sendEmail;

        public AddClientsToClassesParam(String clientID, Integer[] classIDs, boolean waitlist, boolean sendEmail) {
            this.clientID = clientID;
            this.classIDs = classIDs;
            this.waitlist = waitlist;
            this.sendEmail = sendEmail;
        }

        protected void appendFields() {
            // The one client id is sent as a one-item string list.
            strings("ClientIDs", clientID);
            ints("ClassIDs", classIDs);
            // Test is always false and RequirePayment always true; callers cannot change them.
            el("Test", false);
            el("RequirePayment", true);
            el("Waitlist", waitlist);
            el("SendEmail", sendEmail);
        }
    }

    public static class RemoveClientsFromClassesParam extends SoapParam {
        private final String clientID;
        private final Integer classID;
        private final boolean lateCancel, sendEmail;

        public RemoveClientsFromClassesParam(String clientID, Integer classID, boolean lateCancel, boolean sendEmail) {
            this.clientID = clientID;
            this.classID = classID;
            this.lateCancel = lateCancel;
            this.sendEmail = sendEmail;
        }

        protected void appendFields() {
            strings("ClientIDs", clientID);
            ints("ClassIDs", classID);
            el("Test", false);
            el("SendEmail", sendEmail);
            el("LateCancel", lateCancel);
        }
    }

    public static class RemoveFromWaitlistParam extends SoapParam {
        private final Integer waitlistEntryID;

        public RemoveFromWaitlistParam(String waitlistEntryID) {
            // The id is parsed when the param is built, so a non-numeric id throws from this
            // constructor.
            this.waitlistEntryID = toInteger(waitlistEntryID);
        }

        protected void appendFields() {
            ints("WaitlistEntryIDs", waitlistEntryID);
        }
    }

    public static class GetEnrollmentsParam extends SoapParam {
        private final Date startDate, endDate;
        private final List<Integer> programIDs;

        public GetEnrollmentsParam(Date startDate, Date endDate, List<Integer> programIDs) {
            this.startDate = startDate;
            this.endDate = endDate;
            this.programIDs = programIDs;
        }

        protected int getPageSize() { return 1000; }

        protected void appendFields() {
            if (programIDs != null && !programIDs.isEmpty()) ints("ProgramIDs", programIDs);
            el("StartDate", startDate);
            el("EndDate", endDate);
        }
    }

    public static class AddClientsToEnrollmentsParam extends SoapParam {
        private final String clientID;
        private final Integer classScheduleID;
        private final Date enrollDateForward;
        private final boolean sendEmail;

        public AddClientsToEnrollmentsParam(String clientID, Integer classScheduleID, Date enrollDateForward, boolean sendEmail) {
            this.clientID = clientID;
            this.classScheduleID = classScheduleID;
            this.enrollDateForward = enrollDateForward;
            this.sendEmail = sendEmail;
        }

        protected void appendFields() {
            strings("ClientIDs", clientID);
            ints("ClassScheduleIDs", classScheduleID);
            // A null date leaves EnrollDateForward out.
            el("EnrollDateForward", enrollDateForward);
            el("Test", false);
            el("SendEmail", sendEmail);
        }
    }

    /********************************* AppointmentService *********************************/

    public static class GetBookableItemsParam extends SoapParam {
        private final Integer sessionTypeID, locationID;
        private final Date startDate, endDate;

        public GetBookableItemsParam(Integer sessionTypeID, Integer locationID, Date startDate, Date endDate) {
            this.sessionTypeID = sessionTypeID;
            this.locationID = locationID;
            this.startDate = startDate;
            this.endDate = endDate;
        }

        protected int getPageSize() { return 1000; }

        protected void appendFields() {
            // Null ids give empty SessionTypeIDs or LocationIDs lists instead of leaving them out.
            ints("SessionTypeIDs", sessionTypeID);
            ints("LocationIDs", locationID);
            el("StartDate", startDate);
            el("EndDate", endDate);
        }
    }

    public static class GetActiveSessionTimesParam extends SoapParam {
        private final Integer sessionTypeID;
        private final Date startTime, endTime;

        public GetActiveSessionTimesParam(Integer sessionTypeID, Date startTime, Date endTime) {
            this.sessionTypeID = sessionTypeID;
            this.startTime = startTime;
            this.endTime = endTime;
        }

        protected int getPageSize() { return 1000; }

        protected void appendFields() {
            el("ScheduleType", "Appointment");
            ints("SessionTypeIDs", sessionTypeID);
            el("StartTime", startTime);
            el("EndTime", endTime);
        }
    }

    /** Books a new appointment, or (with an appointment id) cancels one. */
    public static class AddOrUpdateAppointmentsParam extends SoapParam {
        /**
         * Not final because each constructor sets a different subset; fields a constructor does
         * not set stay null or false.
         */
        private String clientID, notes;
        private Long staffID;
        private Integer resourceID, sessionTypeID, locationID, appointmentID;
        private Date startDateTime;
        private boolean lateCancel, sendEmail;

        public AddOrUpdateAppointmentsParam(String clientID, Long staffID, Integer resourceID, Integer sessionTypeID, Integer locationID,
                                            Date startDateTime, String notes, boolean sendEmail) {
            this.clientID = clientID;
            this.staffID = staffID;
            this.resourceID = resourceID;
            this.sessionTypeID = sessionTypeID;
            this.locationID = locationID;
            this.startDateTime = startDateTime;
            this.notes = notes;
            this.sendEmail = sendEmail;
        }

        public AddOrUpdateAppointmentsParam(String clientID, Integer appointmentID, boolean lateCancel, boolean sendEmail) {
            this.clientID = clientID;
            this.appointmentID = appointmentID;
            this.lateCancel = lateCancel;
            this.sendEmail = sendEmail;
        }

        protected void appendFields() {
            open("Appointments");
            open("Appointment");
            // A non-null appointment id selects the cancel form: ID, Execute set to "latecancel"
            // or "cancel", then Client; otherwise the booking fields are written.
            if (appointmentID != null) {
                el("ID", appointmentID);
                el("Execute", lateCancel ? "latecancel" : "cancel");
                idElement("Client", clientID);
            } else {
                idElement("Client", clientID);
                // A null staff, session type or location id still writes its wrapper with no ID
                // inside.
                idElement("Staff", staffID);
                idElement("SessionType", sessionTypeID);
                idElement("Location", locationID);
                el("StartDateTime", startDateTime);
                el("Notes", notes);
                if (resourceID != null) {
                    open("Resources");
                    idElement("Resource", resourceID);
                    close("Resources");
                }
            }
            close("Appointment");
            close("Appointments");
            // The same test picks the action: with an id it is Update, without one AddNew.
            el("UpdateAction", appointmentID != null ? "Update" : "AddNew");
            el("Test", false);
            el("ApplyPayment", true);
            el("SendEmail", sendEmail);
        }
    }

    /*********************************** ClientService ************************************/

    public static class ValidateLoginParam extends SoapParam {
        private final String username, password;

        public ValidateLoginParam(String username, String password) {
            this.username = username;
            this.password = password;
        }

        protected void appendFields() {
            el("Username", username);
            el("Password", password);
        }
    }

    public static class GetClientsParam extends SoapParam {
        private final String clientID;
        private final boolean withCreditCard;

        public GetClientsParam(String clientID, boolean withCreditCard) {
            this.clientID = clientID;
            this.withCreditCard = withCreditCard;
        }

        protected void appendFields() {
            // Asks for the client's card data in addition to the default fields.
            if (withCreditCard) strings("Fields", "Clients.ClientCreditCard");
            strings("ClientIDs", clientID);
        }
    }

    /**
     * Adds or updates one client (AddNew when it has no id). Every non-empty value of the client
     * is sent; fields adds further Client elements by name (an empty value adds nothing). The
     * card number travels in the client card's lastFour and is written as CardNumber.
     */
    public static class AddOrUpdateClientsParam extends SoapParam {
        private final Client client;
        private final Map<String, String> fields;

        public AddOrUpdateClientsParam(Client client, Map<String, String> fields) {
            this.client = client;
            this.fields = fields;
        }

        protected void appendFields() {
            // A null id gives AddNew, and el then leaves the ID element out.
            el("UpdateAction", client.getId() == null ? "AddNew" : "Update");
            el("Test", false);
            open("Clients");
            open("Client");
            el("ID", client.getId());
            String[][] values = {
                    {"FirstName", client.getFirstName()}, {"LastName", client.getLastName()}, {"Email", client.getEmail()},
                    {"AddressLine1", client.getAddressLine1()}, {"City", client.getCity()}, {"State", client.getState()},
                    {"PostalCode", client.getPostalCode()}, {"Country", client.getCountry()},
                    {"MobilePhone", client.getMobilePhone()}, {"HomePhone", client.getHomePhone()}, {"WorkPhone", client.getWorkPhone()}};
            for (String[] v : values) {
                // Null and empty strings are skipped, so the request never clears a stored value
                // by sending it blank.
                if (v[1] != null && v[1].length() > 0) el(v[0], v[1]);
            }
            if (fields != null) {
                for (Map.Entry<String, String> e : fields.entrySet()) {
                    // Only keys that start with a letter and go on with word characters become
                    // element names: "Gender" is written, "1x" and "a-b" are skipped; a key equal
                    // to a fixed name such as "City" adds a second element.
                    if (e.getValue() != null && e.getValue().length() > 0 && e.getKey().matches("[A-Za-z]\\w*")) {
                        el(e.getKey(), e.getValue());
                    }
                }
            }
            ClientCreditCard card = client.getClientCreditCard();
            if (card != null) {
                open("ClientCreditCard");
                el("CardNumber", card.getLastFour());
                el("CardHolder", card.getCardHolder());
                el("ExpMonth", card.getExpMonth());
                el("ExpYear", card.getExpYear());
                el("Address", card.getAddress());
                el("City", card.getCity());
                el("State", card.getState());
                el("PostalCode", card.getPostalCode());
                close("ClientCreditCard");
            }
            close("Client");
            close("Clients");
        }
    }

    public static class GetClientAccountBalancesParam extends SoapParam {
        private final String clientID;

        public GetClientAccountBalancesParam(String clientID) {
            this.clientID = clientID;
        }

        protected void appendFields() {
            strings("ClientIDs", clientID);
        }
    }

    public static class GetClientScheduleParam extends SoapParam {
        private final String clientID;
        private final Date startDate, endDate;

        public GetClientScheduleParam(String clientID, Date startDate, Date endDate) {
            this.clientID = clientID;
            this.startDate = startDate;
            this.endDate = endDate;
        }

        /**
         * Inherited by GetClientPurchasesParam, which therefore also sends a page size of 1000.
         */
        protected int getPageSize() { return 1000; }

        protected void appendFields() {
            el("ClientID", clientID);
            el("StartDate", startDate);
            el("EndDate", endDate);
        }
    }

    public static class GetClientPurchasesParam extends GetClientScheduleParam {
        public GetClientPurchasesParam(String clientID, Date startDate, Date endDate) {
            super(clientID, startDate, endDate);
        }

        /**
         * buildMessage takes the operation name as its own argument and does not read this method.
         */
        public String getOperation() { return "GetClientPurchases"; }
    }

    public static class SendUserNewPasswordParam extends SoapParam {
        private final String userEmail;

        public SendUserNewPasswordParam(String userEmail) {
            this.userEmail = userEmail;
        }

        protected void appendFields() {
            el("UserEmail", userEmail);
        }
    }

    /**
     * Writes only the common header.
     */
    public static class GetRequiredClientFieldsParam extends SoapParam {
    }

    public static class GetClientReferralTypesParam extends SoapParam {
    }

    /************************************ SaleService *************************************/

    /** Services sold online, limited by one of: class, class schedule, session type or programs. */
    public static class GetServicesParam extends SoapParam {
        private final Integer classID, classScheduleID, sessionTypeID, locationID;
        private final List<Integer> programIDs;

        public GetServicesParam(Integer classID, Integer classScheduleID, Integer sessionTypeID, List<Integer> programIDs, Integer locationID) {
            this.classID = classID;
            this.classScheduleID = classScheduleID;
            this.sessionTypeID = sessionTypeID;
            this.programIDs = programIDs;
            this.locationID = locationID;
        }

        protected int getPageSize() { return 1000; }

        protected void appendFields() {
            // Unlike the other params, a null session type id omits SessionTypeIDs entirely
            // instead of writing an empty list.
            if (programIDs != null && !programIDs.isEmpty()) ints("ProgramIDs", programIDs);
            if (sessionTypeID != null) ints("SessionTypeIDs", sessionTypeID);
            el("ClassID", classID);
            el("ClassScheduleID", classScheduleID);
            // Always limits the result to services sold online.
            el("SellOnline", true);
            el("LocationID", locationID);
        }
    }

    public static class GetAcceptedCardTypeParam extends SoapParam {
    }

    /** Payment kinds of a checkout, written as PaymentInfo xsi:type. */
    public static class PaymentInfo {
        /**
         * Package-private so CheckoutShoppingCartParam can read them directly.
         */
        final String type;
        final String[][] values;

        public PaymentInfo(String type, String... nameValues) {
            this.type = type;
            // Arguments are read as name, value pairs; an odd count drops the last one, so
            // ("Amount", "10", "X") gives a single pair.
            this.values = new String[nameValues.length / 2][];
            for (int i = 0; i < values.length; i++) values[i] = new String[]{nameValues[2 * i], nameValues[2 * i + 1]};
        }
    }

    public static class CheckoutShoppingCartParam extends SoapParam {
        private final String clientID;
        private final List<Service> services;
        private final List<PaymentInfo> payments;
        private final Integer locationID;
        private final boolean sendEmail;

        public CheckoutShoppingCartParam(String clientID, List<Service> services, List<PaymentInfo> payments, Integer locationID, boolean sendEmail) {
            this.clientID = clientID;
            this.services = services;
            this.payments = payments;
            this.locationID = locationID;
            this.sendEmail = sendEmail;
        }

        protected void appendFields() {
            el("ClientID", clientID);
            el("Test", false);
            open("CartItems");
            // services and payments must not be null; each service becomes one cart item of
            // quantity 1, so a service listed twice is bought twice.
            for (Service service : services) {
                open("CartItem");
                el("Quantity", 1);
                openTyped("Item", "Service");
                el("ID", service.getId());
                close("Item");
                if (service.getAppliedPromo() != null) {
                    // The discount is the online price minus the promo price; 20.0 - 15.5 gives
                    // "4.50".
                    el("DiscountAmount", amount(service.getOnlinePrice() - service.getPriceWithPromo()));
                }
                close("CartItem");
            }
            close("CartItems");
            open("Payments");
            for (PaymentInfo payment : payments) {
                // The payment's type string becomes the xsi:type attribute, and its pairs are
                // written as child elements in the given order.
                openTyped("PaymentInfo", payment.type);
                for (String[] v : payment.values) el(v[0], v[1]);
                close("PaymentInfo");
            }
            close("Payments");
            el("InStore", false);
            el("SendEmail", sendEmail);
            el("LocationID", locationID);
        }
    }

    /************************************ SiteService *************************************/

    public static class GetResourcesParam extends SoapParam {
        private final Integer sessionTypeID, locationID;
        private final Date startDateTime, endDateTime;

        public GetResourcesParam(Integer sessionTypeID, Integer locationID, Date startDateTime, Date endDateTime) {
            this.sessionTypeID = sessionTypeID;
            this.locationID = locationID;
            this.startDateTime = startDateTime;
            this.endDateTime = endDateTime;
        }

        protected void appendFields() {
            ints("SessionTypeIDs", sessionTypeID);
            el("LocationID", locationID);
            el("StartDateTime", startDateTime);
            el("EndDateTime", endDateTime);
        }
    }

    /************************************ DataService *************************************/

    /** SelectDataXml with a fixed SQL text; the only values in it are checked numbers. */
    public static class SelectDataXmlParam extends SoapParam {
        private final String selectSql;

        public SelectDataXmlParam(String selectSql) {
            this.selectSql = selectSql;
        }

        protected void appendFields() {
            // The SQL text is XML-escaped like any other value, so quotes in it reach the server
            // as entities inside the element.
            el("SelectSql", selectSql);
        }
    }

    public static class GetClientModeTabsParam extends SelectDataXmlParam {
        public GetClientModeTabsParam() {
            super("SELECT TabID, Name, SortOrder, IsReservation, IsEnrollment, IsAppointment, ProgramIDs, Data"
                    + " FROM ClientModeTabs ORDER BY SortOrder");
        }
    }

    public static class GetLocationSettingsParam extends SelectDataXmlParam {
        public GetLocationSettingsParam(String locationID) {
            // number lets only an optional minus sign and digits into the SQL text and throws on
            // anything else.
            super("SELECT LocationID, StudioLocale, UseRegionCurrency, SubsInRed, LocationCountryCode"
                    + " FROM LocationSettings WHERE LocationID = " + number(locationID));
        }
    }

    public static class GetWaitlistEntriesParam extends SelectDataXmlParam {
        public GetWaitlistEntriesParam(String clientID) {
            // The value is quoted in the SQL but still checked as a number first.
            super("SELECT ID, ClassID, ClientID, Position, RequestDateTime, ClassName, StartDateTime"
                    + " FROM WaitlistEntries WHERE ClientID = '" + number(clientID) + "' ORDER BY StartDateTime");
        }
    }

    public static class GetSessionTypesParam extends SelectDataXmlParam {
        public GetSessionTypesParam(String programIDs) {
            super(sessionTypesSql(toIntegerList(programIDs)));
        }

        private static String sessionTypesSql(List<Integer> programIDs) {
            String sql = "SELECT ID, Name, Description, ProgramID, ProgramName, DefaultTimeLength FROM SessionTypes WHERE OnlineBookable = 1";
            if (!programIDs.isEmpty()) {
                String in = programIDs.toString();
                // The list's toString looks like "[3, 5]"; cutting off the brackets gives "3, 5",
                // so the programIDs text "3,5" yields IN (3, 5), and no ids means no program
                // filter.
                sql += " AND ProgramID IN (" + in.substring(1, in.length() - 1) + ")";
            }
            return sql + " ORDER BY ProgramName, Name";
        }
    }

    public static class GetClientFacebookParam extends SelectDataXmlParam {
        public GetClientFacebookParam(String facebookID) {
            // The Facebook id must also be numeric, or number throws before any SQL is built.
            super("SELECT FacebookID, ClientID, Inactive FROM ClientFacebook WHERE FacebookID = '" + number(facebookID) + "'");
        }
    }

    public static class GetServicesCatalogParam extends SelectDataXmlParam {
        public GetServicesCatalogParam() {
            super("SELECT ID, Name, Description, TypeGroup, TypeGroupID, CategoryID FROM ServicesCatalog WHERE SellOnline = 1");
        }
    }

    public static class GetLiabilityInfoParam extends SelectDataXmlParam {
        public GetLiabilityInfoParam() {
            super("SELECT Enabled, LiabilityCopy FROM LiabilityInfo");
        }
    }

    /** FunctionDataXml: a named server function with typed parameters (values never go into SQL text). */
    public static class FunctionDataXmlParam extends SoapParam {
        private final String functionName;
        private final String[][] params;

        /**
         * Each array is read as name, data type and value; an array shorter than three entries
         * throws ArrayIndexOutOfBoundsException when the message is built.
         */
        public FunctionDataXmlParam(String functionName, String[]... nameTypeValue) {
            this.functionName = functionName;
            this.params = nameTypeValue;
        }

        protected void appendFields() {
            el("FunctionName", functionName);
            open("FunctionParams");
            for (String[] p : params) {
                open("FunctionParam");
                el("ParamName", p[0]);
                el("ParamDataType", p[1]);
                el("ParamValue", p[2]);
                close("FunctionParam");
            }
            close("FunctionParams");
        }
    }

    public static class GetPromoForClientWithPromoCodeParam extends FunctionDataXmlParam {
        public GetPromoForClientWithPromoCodeParam(String promoCode, String clientID) {
            // Both values go in as string-typed function parameters, so neither is checked or
            // parsed here.
            super("GetPromoForClientWithPromoCode", new String[]{"PromoCode", "string", promoCode},
                    new String[]{"ClientID", "string", clientID});
        }
    }
}
