/*
 * Turns a SOAP answer read from a Reader into status fields and model objects, and holds no state.
 * parseResult parses the XML and walks from the envelope's Body to the operation wrapper and then
 * to its first element, the result. Callers then pass that result element to fill for the paging
 * and status fields, and to the read* methods for the models. Every lookup goes through child,
 * which matches direct children by local name only, so namespace prefixes never matter. Missing or
 * xsi:nil elements and blank texts come through as null fields. Texts that are present but
 * malformed make the conversions throw.
 */
package com.weldaza.fma.server.api.xml.helpers;

import com.weldaza.fma.exception.ApplicationException;
import com.weldaza.fma.model.Appointment;
import com.weldaza.fma.model.BaseMindBodyResponse;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.ClassDescription;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.ClientCreditCard;
import com.weldaza.fma.model.Location;
import com.weldaza.fma.model.Program;
import com.weldaza.fma.model.Resource;
import com.weldaza.fma.model.SaleItem;
import com.weldaza.fma.model.ScheduleItem;
import com.weldaza.fma.model.Service;
import com.weldaza.fma.model.SessionType;
import com.weldaza.fma.model.Staff;
import com.weldaza.fma.model.Visit;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.Reader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads MBO API 0_5 SOAP answers: finds the operation's *Result element, fills the common
 * BaseMindBodyResponse fields and builds the models from their elements (matched by local name).
 */
public class SoapResponseParser {

    /** Parses the envelope and returns the OpResult element; a SOAP fault becomes an ApplicationException. */
    public static Element parseResult(Reader reader) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is required: a DOM built without it returns null from getLocalName,
        // so every child lookup by local name would fail.
        factory.setNamespaceAware(true);
        Element root = factory.newDocumentBuilder().parse(new InputSource(reader)).getDocumentElement();
        // The root is the Envelope; a missing Body leaves op null and ends in the "Empty SOAP
        // answer" exception below.
        Element body = child(root, "Body");
        // The first element child of the Body is the operation wrapper, or a Fault; firstElement
        // skips the whitespace text between tags.
        Element op = body == null ? null : firstElement(body);
        // A Fault is checked before looking for the result, so its faultstring text becomes the
        // exception message (null when the Fault has no faultstring).
        if (op != null && "Fault".equals(op.getLocalName())) {
            throw new ApplicationException(text(op, "faultstring"));
        }
        // The result is the first element child of the operation wrapper, whatever its name; a
        // wrapper with no element children counts as an empty answer.
        Element result = op == null ? null : firstElement(op);
        if (result == null) {
            throw new ApplicationException("Empty SOAP answer");
        }
        return result;
    }

    /**
     * Each field is null when its element is missing, nil or blank, and a non-numeric count throws
     * NumberFormatException. The same object is returned, so a caller can write return fill(new
     * SomeResponse(), result).
     */
    public static <T extends BaseMindBodyResponse> T fill(T response, Element result) {
        response.setStatus(text(result, "Status"));
        response.setMessage(text(result, "Message"));
        response.setXmlDetail(text(result, "XMLDetail"));
        response.setResultCount(integer(result, "ResultCount"));
        response.setCurrentPageIndex(integer(result, "CurrentPageIndex"));
        response.setTotalPageCount(integer(result, "TotalPageCount"));
        return response;
    }

    /************************************ element access **********************************/

    private static Element firstElement(Element parent) {
        // Walks the direct children in document order and returns the first Element, passing over
        // text and comment nodes; null when there is none.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) return (Element) n;
        }
        return null;
    }

    /** The first direct child with that local name, or null. */
    public static Element child(Element parent, String name) {
        // A null parent gives null, so lookups can be chained: date(child(e, "Sale"),
        // "SaleDateTime") simply yields null when Sale is absent.
        if (parent == null) return null;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Only direct children are searched, unlike getElementsByTagName; with duplicates the
            // first one wins.
            if (n instanceof Element && name.equals(n.getLocalName())) return (Element) n;
        }
        return null;
    }

    /** The element children of parent/listName (empty when the list is missing). */
    public static List<Element> children(Element parent, String listName) {
        // Always returns a new list, never null, so callers can loop over it without checks.
        List<Element> list = new ArrayList<Element>();
        Element container = child(parent, listName);
        if (container != null) {
            for (Node n = container.getFirstChild(); n != null; n = n.getNextSibling()) {
                // Every element child of the container is taken, whatever its name.
                if (n instanceof Element) list.add((Element) n);
            }
        }
        return list;
    }

    /** Text of a direct child; null when missing or xsi:nil. */
    public static String text(Element parent, String name) {
        Element e = child(parent, name);
        // Only the literal attribute value "true" in the XMLSchema-instance namespace counts as
        // nil. An element that is present but empty gives "" here rather than null, and the to*
        // conversions turn that into null.
        if (e == null || "true".equals(e.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil"))) return null;
        // getTextContent joins the text of all descendants, so an element with child elements
        // yields their texts run together.
        return e.getTextContent();
    }

    /**
     * integer, lng, dbl and bool all chain text and the matching to* conversion, so missing, nil
     * or blank elements give null, while malformed text throws.
     */
    public static Integer integer(Element parent, String name) {
        return toInteger(text(parent, name));
    }

    public static Long lng(Element parent, String name) {
        return toLong(text(parent, name));
    }

    public static Double dbl(Element parent, String name) {
        return toDouble(text(parent, name));
    }

    public static Boolean bool(Element parent, String name) {
        return toBoolean(text(parent, name));
    }

    /* Conversions of element or DataService column texts; null or blank gives null. */

    private static String blankToNull(String s) {
        // Returns the trimmed text, so " 42 " reaches valueOf as "42" and "   " becomes null.
        return s == null || s.trim().length() == 0 ? null : s.trim();
    }

    public static Integer toInteger(String s) {
        s = blankToNull(s);
        // A non-integer text such as "1.5", or one beyond the int range, throws
        // NumberFormatException.
        return s == null ? null : Integer.valueOf(s);
    }

    public static Long toLong(String s) {
        s = blankToNull(s);
        return s == null ? null : Long.valueOf(s);
    }

    public static Double toDouble(String s) {
        s = blankToNull(s);
        // Decimal texts such as "12.50" parse here; a comma as the decimal mark is not accepted.
        return s == null ? null : Double.valueOf(s);
    }

    /** "true" (any case) or "1" is true. */
    public static Boolean toBoolean(String s) {
        s = blankToNull(s);
        // Any other non-blank text, such as "false", "0" or "yes", gives false rather than null.
        return s == null ? null : ("true".equalsIgnoreCase(s) || "1".equals(s));
    }

    public static Date date(Element parent, String name) {
        return parseDate(text(parent, name));
    }

    /** Parses yyyy-MM-ddTHH:mm:ss (any fraction or zone after it is ignored), or a bare date. */
    public static Date parseDate(String s) {
        s = blankToNull(s);
        if (s == null) return null;
        try {
            // Only the first 19 characters are parsed, e.g. "2014-03-05T18:30:00.000-05:00"
            // becomes "2014-03-05T18:30:00". Any zone suffix is dropped, so the time is read in
            // the device's default zone. A new formatter is made on each call because
            // SimpleDateFormat instances are not thread-safe.
            if (s.length() >= 19) {
                return new SimpleDateFormat(SoapMessageBuilder.DATE_FORMAT, Locale.US).parse(s.substring(0, 19));
            }
            // A shorter text such as "2014-03-05" gives midnight of that day in the default zone.
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(s);
        } catch (ParseException e) {
            // The checked ParseException is wrapped in an unchecked one, so a bad date aborts the
            // whole model read.
            throw new IllegalArgumentException("Bad date: " + s, e);
        }
    }

    /** The texts of parent/listName/string. */
    public static List<String> strings(Element parent, String listName) {
        List<String> list = new ArrayList<String>();
        // The child element names are not checked, so every element child of the list contributes
        // its text, in document order.
        for (Element e : children(parent, listName)) list.add(e.getTextContent());
        return list;
    }

    /** DataService rows (Results/Row), each as column name → text (missing or nil → absent). */
    public static List<Map<String, String>> rows(Element result) {
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        // Each element child of Results counts as a row, whatever its name.
        for (Element row : children(result, "Results")) {
            Map<String, String> map = new LinkedHashMap<String, String>();
            for (Node n = row.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    // The column's value is looked up again by name, so nil and blank-to-nothing
                    // handling matches the other readers. With a repeated column name the first
                    // element's text is used for it.
                    String value = text(row, n.getLocalName());
                    // Nil or missing columns are left out of the map, so callers get a null from
                    // get() and containsKey is false; LinkedHashMap keeps the columns in document
                    // order.
                    if (value != null) map.put(n.getLocalName(), value);
                }
            }
            rows.add(map);
        }
        return rows;
    }

    /*************************************** models ***************************************/

    public static Location readLocation(Element e) {
        // The readers that begin with this check return null for an absent nested element. The
        // readers without it still return an object when given null, with every field null.
        if (e == null) return null;
        Location location = new Location();
        location.setId(integer(e, "ID"));
        location.setName(text(e, "Name"));
        location.setAddress(text(e, "Address"));
        location.setAddress2(text(e, "Address2"));
        return location;
    }

    public static Resource readResource(Element e) {
        if (e == null) return null;
        Resource resource = new Resource();
        resource.setId(integer(e, "ID"));
        resource.setName(text(e, "Name"));
        return resource;
    }

    public static Staff readStaff(Element e) {
        if (e == null) return null;
        Staff staff = new Staff();
        // Staff IDs are read as Long, while Location, Resource, Program and SessionType IDs are
        // Integer.
        staff.setId(lng(e, "ID"));
        staff.setName(text(e, "Name"));
        staff.setImageUrl(text(e, "ImageURL"));
        staff.setBio(text(e, "Bio"));
        return staff;
    }

    public static Program readProgram(Element e) {
        if (e == null) return null;
        Program program = new Program();
        program.setId(integer(e, "ID"));
        program.setName(text(e, "Name"));
        program.setScheduleType(text(e, "ScheduleType"));
        return program;
    }

    public static SessionType readSessionType(Element e) {
        if (e == null) return null;
        SessionType sessionType = new SessionType();
        sessionType.setId(integer(e, "ID"));
        sessionType.setName(text(e, "Name"));
        sessionType.setDescription(text(e, "Description"));
        sessionType.setDefaultTimeLength(integer(e, "DefaultTimeLength"));
        return sessionType;
    }

    public static ClassDescription readClassDescription(Element e) {
        if (e == null) return null;
        ClassDescription description = new ClassDescription();
        description.setId(integer(e, "ID"));
        description.setName(text(e, "Name"));
        description.setDescription(text(e, "Description"));
        description.setProgram(readProgram(child(e, "Program")));
        description.setSessionType(readSessionType(child(e, "SessionType")));
        return description;
    }

    public static ClientCreditCard readClientCreditCard(Element e) {
        if (e == null) return null;
        ClientCreditCard card = new ClientCreditCard();
        card.setCardType(text(e, "CardType"));
        card.setLastFour(text(e, "LastFour"));
        card.setCardHolder(text(e, "CardHolder"));
        card.setExpMonth(text(e, "ExpMonth"));
        card.setExpYear(text(e, "ExpYear"));
        card.setAddress(text(e, "Address"));
        card.setCity(text(e, "City"));
        card.setState(text(e, "State"));
        card.setPostalCode(text(e, "PostalCode"));
        return card;
    }

    public static Client readClient(Element e) {
        if (e == null) return null;
        Client client = new Client();
        // The client ID is kept as text, with no numeric conversion.
        client.setId(text(e, "ID"));
        client.setFirstName(text(e, "FirstName"));
        client.setLastName(text(e, "LastName"));
        client.setEmail(text(e, "Email"));
        client.setAddressLine1(text(e, "AddressLine1"));
        client.setCity(text(e, "City"));
        client.setState(text(e, "State"));
        client.setPostalCode(text(e, "PostalCode"));
        client.setCountry(text(e, "Country"));
        client.setMobilePhone(text(e, "MobilePhone"));
        client.setHomePhone(text(e, "HomePhone"));
        client.setWorkPhone(text(e, "WorkPhone"));
        client.setPhotoURL(text(e, "PhotoURL"));
        client.setAccountBalance(dbl(e, "AccountBalance"));
        client.setInactive(bool(e, "Inactive"));
        // The nested card is null when the client has no ClientCreditCard element.
        client.setClientCreditCard(readClientCreditCard(child(e, "ClientCreditCard")));
        client.setAction(text(e, "Action"));
        // Messages is an empty list, not null, when the element is missing.
        client.setMessages(strings(e, "Messages"));
        return client;
    }

    public static List<Client> readClients(Element parent, String listName) {
        List<Client> clients = new ArrayList<Client>();
        for (Element e : children(parent, listName)) clients.add(readClient(e));
        return clients;
    }

    public static Visit readVisit(Element e) {
        Visit visit = new Visit();
        visit.setId(lng(e, "ID"));
        Integer classID = integer(e, "ClassID");
        // A missing, nil or blank ClassID becomes 0, while a missing AppointmentID stays null.
        visit.setClassID(classID == null ? 0 : classID);
        visit.setAppointmentID(integer(e, "AppointmentID"));
        visit.setName(text(e, "Name"));
        visit.setStartDateTime(date(e, "StartDateTime"));
        visit.setEndDateTime(date(e, "EndDateTime"));
        // Client is null when the visit has no Client element, because readClient checks for null.
        visit.setClient(readClient(child(e, "Client")));
        return visit;
    }

    public static ArrayList<Visit> readVisits(Element parent) {
        ArrayList<Visit> visits = new ArrayList<Visit>();
        for (Element e : children(parent, "Visits")) visits.add(readVisit(e));
        return visits;
    }

    public static ClassData readClass(Element e) {
        ClassData c = new ClassData();
        c.setId(integer(e, "ID"));
        c.setClassScheduleId(integer(e, "ClassScheduleID"));
        c.setStartDateTime(date(e, "StartDateTime"));
        c.setEndDateTime(date(e, "EndDateTime"));
        c.setMaxCapacity(integer(e, "MaxCapacity"));
        c.setWebCapacity(integer(e, "WebCapacity"));
        c.setTotalBooked(integer(e, "TotalBooked"));
        c.setWebBooked(integer(e, "WebBooked"));
        c.setSemesterId(integer(e, "SemesterID"));
        c.setIsCanceled(bool(e, "IsCanceled"));
        c.setSubstitute(bool(e, "Substitute"));
        c.setActive(bool(e, "Active"));
        c.setIsAvailable(bool(e, "IsAvailable"));
        c.setIsWaitlistAvailable(bool(e, "IsWaitlistAvailable"));
        c.setIsEnrolled(bool(e, "IsEnrolled"));
        c.setHideCancel(bool(e, "HideCancel"));
        c.setAction(text(e, "Action"));
        c.setMessages(strings(e, "Messages"));
        c.setLocation(readLocation(child(e, "Location")));
        c.setResource(readResource(child(e, "Resource")));
        c.setClassDescription(readClassDescription(child(e, "ClassDescription")));
        c.setStaff(readStaff(child(e, "Staff")));
        // Unlike readVisits, readClients takes the list name, so the same reader serves whichever
        // list element holds the clients.
        c.setClients(readClients(e, "Clients"));
        c.setVisits(readVisits(e));
        return c;
    }

    public static List<ClassData> readClasses(Element parent) {
        List<ClassData> classes = new ArrayList<ClassData>();
        for (Element e : children(parent, "Classes")) classes.add(readClass(e));
        return classes;
    }

    public static ClassSchedule readClassSchedule(Element e) {
        ClassSchedule s = new ClassSchedule();
        s.setId(integer(e, "ID"));
        s.setStartDate(date(e, "StartDate"));
        s.setEndDate(date(e, "EndDate"));
        // StartTime and EndTime go through parseDate as well, so a full date-time text keeps both
        // its date and its time of day; CalendarHelper later takes only the hour and minute from
        // them.
        s.setStartTime(date(e, "StartTime"));
        s.setEndTime(date(e, "EndTime"));
        s.setDayMonday(bool(e, "DayMonday"));
        s.setDayTuesday(bool(e, "DayTuesday"));
        s.setDayWednesday(bool(e, "DayWednesday"));
        s.setDayThursday(bool(e, "DayThursday"));
        s.setDayFriday(bool(e, "DayFriday"));
        s.setDaySaturday(bool(e, "DaySaturday"));
        s.setDaySunday(bool(e, "DaySunday"));
        s.setIsAvailable(bool(e, "IsAvailable"));
        s.setClassDescription(readClassDescription(child(e, "ClassDescription")));
        s.setStaff(readStaff(child(e, "Staff")));
        s.setLocation(readLocation(child(e, "Location")));
        s.setClients(readClients(e, "Clients"));
        return s;
    }

    public static ArrayList<ClassSchedule> readClassSchedules(Element parent, String listName) {
        ArrayList<ClassSchedule> schedules = new ArrayList<ClassSchedule>();
        for (Element e : children(parent, listName)) schedules.add(readClassSchedule(e));
        return schedules;
    }

    public static ScheduleItem readScheduleItem(Element e) {
        ScheduleItem item = new ScheduleItem();
        // Staff and SessionType are null when their elements are absent, because the nested
        // readers check for null.
        item.setStaff(readStaff(child(e, "Staff")));
        item.setSessionType(readSessionType(child(e, "SessionType")));
        item.setStartDateTime(date(e, "StartDateTime"));
        item.setEndDateTime(date(e, "EndDateTime"));
        item.setBookableEndDateTime(date(e, "BookableEndDateTime"));
        return item;
    }

    public static Appointment readAppointment(Element e) {
        if (e == null) return null;
        Appointment appointment = new Appointment();
        appointment.setId(lng(e, "ID"));
        appointment.setStartDateTime(date(e, "StartDateTime"));
        appointment.setEndDateTime(date(e, "EndDateTime"));
        appointment.setNotes(text(e, "Notes"));
        appointment.setSessionType(readSessionType(child(e, "SessionType")));
        appointment.setLocation(readLocation(child(e, "Location")));
        appointment.setStaff(readStaff(child(e, "Staff")));
        return appointment;
    }

    public static Service readService(Element e) {
        Service service = new Service();
        // The service ID is kept as text, unlike the numeric IDs of the other models.
        service.setId(text(e, "ID"));
        service.setName(text(e, "Name"));
        service.setOnlinePrice(dbl(e, "OnlinePrice"));
        service.setTaxRate(dbl(e, "TaxRate"));
        // TaxIncluded is read as a number, not as a boolean.
        service.setTaxIncluded(dbl(e, "TaxIncluded"));
        return service;
    }

    public static SaleItem readSaleItem(Element e) {
        SaleItem item = new SaleItem();
        // The sale date sits inside a nested Sale element; when Sale is absent, child returns null
        // and the date is null.
        item.setSaleDateTime(date(child(e, "Sale"), "SaleDateTime"));
        item.setDescription(text(e, "Description"));
        item.setPrice(dbl(e, "Price"));
        item.setAmountPaid(dbl(e, "AmountPaid"));
        return item;
    }
}
