// Stands in for the studio-management SOAP API 0_5 (Class, Appointment, Client, Sale, Site and Data
// services under /mbo/0_5/*.asmx): only the operations the app calls, working on the stub's database.
package stubserver;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

import static stubserver.StubServer.b;
import static stubserver.StubServer.blank;
import static stubserver.StubServer.d;
import static stubserver.StubServer.i;
import static stubserver.Xml.dt;
import static stubserver.Xml.list;
import static stubserver.Xml.text;

class Mbo {

    static final String SUCCESS = "Success", FAILED = "FailedAction", INVALID = "InvalidParameters";

    static final String CLASS_SQL = "SELECT c.*, cd.name AS cd_name, cd.description AS cd_description, cd.program_id, "
            + "cs.allow_waitlist, cs.class_description_id, p.name AS program_name, p.schedule_type, st.id AS st_id, st.name AS st_name, st.default_time_length, "
            + "s.name AS staff_name, s.first_name AS staff_first, s.last_name AS staff_last, s.image_url, s.bio, "
            + "l.name AS loc_name, l.address, l.address2, l.city, l.state AS loc_state, l.postal_code AS loc_postal, l.site_id, "
            + "l.late_cancel_hours, r.name AS res_name, "
            + "(SELECT COUNT(*) FROM visits v WHERE v.class_id = c.id AND NOT v.late_cancelled) AS total_booked, "
            + "(SELECT COUNT(*) FROM visits v WHERE v.class_id = c.id AND NOT v.late_cancelled AND v.web_signup) AS web_booked, "
            + "(SELECT COUNT(*) FROM waitlist w WHERE w.class_id = c.id) AS waitlisted "
            + "FROM classes c JOIN class_schedules cs ON cs.id = c.class_schedule_id "
            + "JOIN class_descriptions cd ON cd.id = cs.class_description_id JOIN programs p ON p.id = cd.program_id "
            + "LEFT JOIN session_types st ON st.id = cd.session_type_id LEFT JOIN staff s ON s.id = c.staff_id "
            + "LEFT JOIN locations l ON l.id = c.location_id LEFT JOIN resources r ON r.id = c.resource_id ";
    static final String SCHEDULE_SQL = "SELECT cs.*, cd.name AS cd_name, cd.description AS cd_description, cd.program_id, "
            + "p.name AS program_name, p.schedule_type, st.id AS st_id, st.name AS st_name, st.default_time_length, "
            + "s.name AS staff_name, s.first_name AS staff_first, s.last_name AS staff_last, s.image_url, s.bio, "
            + "l.name AS loc_name, l.address, l.address2, l.city, l.state AS loc_state, l.postal_code AS loc_postal, l.site_id "
            + "FROM class_schedules cs JOIN class_descriptions cd ON cd.id = cs.class_description_id "
            + "JOIN programs p ON p.id = cd.program_id LEFT JOIN session_types st ON st.id = cd.session_type_id "
            + "LEFT JOIN staff s ON s.id = cs.staff_id LEFT JOIN locations l ON l.id = cs.location_id ";
    static final String VISIT_SQL = "SELECT v.*, s.name AS staff_name, s.first_name AS staff_first, s.last_name AS staff_last, "
            + "s.image_url, s.bio, l.name AS loc_name, l.address, l.address2, l.city, l.state AS loc_state, "
            + "l.postal_code AS loc_postal, l.site_id FROM visits v LEFT JOIN staff s ON s.id = v.staff_id "
            + "LEFT JOIN locations l ON l.id = v.location_id ";
    static final String APPT_SQL = "SELECT a.*, st.name AS st_name, st.default_time_length, st.program_id, "
            + "p.name AS program_name, p.schedule_type, s.name AS staff_name, s.first_name AS staff_first, "
            + "s.last_name AS staff_last, s.image_url, s.bio, l.name AS loc_name, l.address, l.address2, l.city, "
            + "l.state AS loc_state, l.postal_code AS loc_postal, l.site_id, l.late_cancel_hours, r.name AS res_name "
            + "FROM appointments a JOIN session_types st ON st.id = a.session_type_id JOIN programs p ON p.id = st.program_id "
            + "LEFT JOIN staff s ON s.id = a.staff_id LEFT JOIN locations l ON l.id = a.location_id "
            + "LEFT JOIN resources r ON r.id = a.resource_id ";

    private final StubServer s;
    /** Site ids of the request being served (requests are served one at a time). */
    private List<String> sites = List.of();

    Mbo(StubServer s) {
        this.s = s;
    }

    /** The outcome of one operation: status, message and the payload written inside the result. */
    static final class Out {
        String status = SUCCESS, message;
        int count = -1;
        final Xml x = new Xml();

        Out fail(String status, String message) {
            if (SUCCESS.equals(this.status)) {
                this.status = status;
                this.message = message;
            }
            return this;
        }
    }

    StubServer.Resp handle(StubServer.Req r) {
        String op = "Unknown";
        Out out = new Out();
        try {
            Element body = Xml.el(Xml.parse(r.body), "Body");
            Element opEl = Xml.children(body).get(0);
            op = Xml.local(opEl);
            Element req = Xml.el(opEl, "Request");
            if (req == null) req = opEl;
            if (!credentialsOk(req)) {
                out.fail("InvalidCredentials", "Invalid source credentials.");
            } else {
                dispatch(op, req, out);
            }
        } catch (Exception e) {
            e.printStackTrace();
            out = new Out().fail("InternalException", e.toString());
        }
        int code = SUCCESS.equals(out.status) ? 200 : "InvalidCredentials".equals(out.status) ? 101
                : INVALID.equals(out.status) ? 102 : FAILED.equals(out.status) ? 201 : 900;
        // Every reply here reports XMLDetail Full, CurrentPageIndex 0 and at most one page,
        // whatever the request asked for: this stub never reads the request's PageSize,
        // CurrentPageIndex or XMLDetail and returns all matching rows at once, unlike the real
        // service, which splits large results into pages of the requested size and fills in the
        // page index and page count to match.
        Xml env = new Xml().raw("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>")
                .raw("<" + op + "Response xmlns=\"" + Xml.NS + "\">").o(op + "Result")
                .e("Status", out.status).e("ErrorCode", code).e("Message", out.message).e("XMLDetail", "Full")
                .e("ResultCount", Math.max(out.count, 0)).e("CurrentPageIndex", 0).e("TotalPageCount", out.count > 0 ? 1 : 0)
                .raw(out.x.toString()).c(op + "Result").c(op + "Response").raw("</soap:Body></soap:Envelope>");
        return new StubServer.Resp(200, "text/xml", env.toString());
    }

    private boolean credentialsOk(Element req) {
        Element sc = Xml.el(req, "SourceCredentials");
        if (sc == null) return false;
        sites = list(sc, "SiteIDs");
        if (sites.isEmpty()) return false;
        for (String site : sites) {
            if (s.one("SELECT id FROM sites WHERE CAST(id AS VARCHAR) = ? AND source_name = ? AND source_password = ?",
                    site, text(sc, "SourceName"), text(sc, "Password")) == null) return false;
        }
        return true;
    }

    private void dispatch(String op, Element q, Out o) throws Exception {
        switch (op) {
            case "GetClasses": getClasses(q, o); break;
            case "GetClassSchedules": getClassSchedules(q, o, false); break;
            case "GetEnrollments": getClassSchedules(q, o, true); break;
            case "GetClassVisits": getClassVisits(q, o); break;
            case "AddClientsToClasses": addClientsToClasses(q, o); break;
            case "RemoveClientsFromClasses": removeClientsFromClasses(q, o); break;
            case "RemoveFromWaitlist": removeFromWaitlist(q, o); break;
            case "AddClientsToEnrollments": addClientsToEnrollments(q, o); break;
            case "GetBookableItems": getBookableItems(q, o); break;
            case "GetActiveSessionTimes": getActiveSessionTimes(q, o); break;
            case "AddOrUpdateAppointments": addOrUpdateAppointments(q, o); break;
            case "ValidateLogin": validateLogin(q, o); break;
            case "GetClients": getClients(q, o); break;
            case "AddOrUpdateClients": addOrUpdateClients(q, o); break;
            case "GetClientAccountBalances": getClients(q, o); break;
            case "GetClientSchedule": getClientSchedule(q, o); break;
            case "GetClientPurchases": getClientPurchases(q, o); break;
            case "GetClientServices": getClientServices(q, o); break;
            case "SendUserNewPassword": sendUserNewPassword(q, o); break;
            case "GetRequiredClientFields": strings(o, "RequiredClientFields", "SELECT name FROM required_fields ORDER BY pos"); break;
            case "GetClientReferralTypes": strings(o, "ReferralTypes", "SELECT name FROM referral_types ORDER BY pos"); break;
            case "GetAcceptedCardType": strings(o, "CardTypes", "SELECT name FROM card_types ORDER BY pos"); break;
            case "GetServices": getServices(q, o); break;
            case "CheckoutShoppingCart": checkout(q, o); break;
            case "GetResources": getResources(q, o); break;
            case "SelectDataXml": selectData(text(q, "SelectSql"), new ArrayList<>(), o); break;
            case "FunctionDataXml": functionData(q, o); break;
            default: o.fail(INVALID, "Operation " + op + " is not supported by this server.");
        }
    }

    // ================= ClassService =================

    private void getClasses(Element q, Out o) {
        StringBuilder where = new StringBuilder("WHERE 1=1");
        List<Object> p = new ArrayList<>();
        LocalDateTime from = startOfDay(dt(text(q, "StartDateTime"))), to = endOfDay(dt(text(q, "EndDateTime")));
        if (from == null) from = LocalDate.now().atStartOfDay();
        if (to == null) to = from.toLocalDate().atTime(23, 59, 59);
        where.append(" AND c.start_dt >= ? AND c.start_dt <= ?");
        p.add(from);
        p.add(to);
        in(where, p, "cd.program_id", list(q, "ProgramIDs"));
        in(where, p, "cd.id", list(q, "ClassDescriptionIDs"));
        in(where, p, "c.id", list(q, "ClassIDs"));
        in(where, p, "c.class_schedule_id", list(q, "ClassScheduleIDs"));
        in(where, p, "c.staff_id", list(q, "StaffIDs"));
        in(where, p, "c.location_id", list(q, "LocationIDs"));
        in(where, p, "l.site_id", sites);
        if (b(text(q, "HideCanceledClasses"))) where.append(" AND NOT c.is_canceled");
        List<Map<String, Object>> rows = s.q(CLASS_SQL + where + " ORDER BY c.start_dt, c.id", p.toArray());
        String client = text(q, "ClientID");
        o.x.o("Classes");
        for (Map<String, Object> c : rows) classXml(o.x, c, client, null, false);
        o.x.c("Classes");
        o.count = rows.size();
    }

    private void getClassSchedules(Element q, Out o, boolean enrollments) {
        StringBuilder where = new StringBuilder("WHERE 1=1");
        List<Object> p = new ArrayList<>();
        LocalDateTime from = dt(text(q, "StartDate")), to = dt(text(q, "EndDate"));
        if (from != null) { where.append(" AND cs.end_date >= ?"); p.add(from.toLocalDate()); }
        if (to != null) { where.append(" AND cs.start_date <= ?"); p.add(to.toLocalDate()); }
        if (enrollments) where.append(" AND p.schedule_type = 'Enrollment'");
        in(where, p, "cs.id", list(q, "ClassScheduleIDs"));
        in(where, p, "cd.program_id", list(q, "ProgramIDs"));
        in(where, p, "cs.location_id", list(q, "LocationIDs"));
        in(where, p, "cs.staff_id", list(q, "StaffIDs"));
        in(where, p, "l.site_id", sites);
        List<Map<String, Object>> rows = s.q(SCHEDULE_SQL + where + " ORDER BY cs.start_date, cs.id", p.toArray());
        String tag = enrollments ? "Enrollments" : "ClassSchedules";
        o.x.o(tag);
        for (Map<String, Object> cs : rows) scheduleXml(o.x, cs, null);
        o.x.c(tag);
        o.count = rows.size();
    }

    private void getClassVisits(Element q, Out o) {
        Map<String, Object> c = classRow(i(text(q, "ClassID")));
        if (c == null) {
            o.fail(INVALID, "ClassID " + text(q, "ClassID") + " does not exist.");
            return;
        }
        classXml(o.x, c, null, null, true);
        o.count = 1;
    }

    private void addClientsToClasses(Element q, Out o) {
        boolean waitlist = b(text(q, "Waitlist")), test = b(text(q, "Test"));
        boolean requirePayment = text(q, "RequirePayment") == null || b(text(q, "RequirePayment"));
        List<String> clients = list(q, "ClientIDs");
        o.x.o("Classes");
        for (String cid : list(q, "ClassIDs")) {
            List<String[]> results = new ArrayList<>();
            for (String client : clients) {
                String err = bookClass(client, i(cid), waitlist, requirePayment, test, null);
                results.add(new String[]{client, err == null ? "Added" : "Failed", err});
                if (err != null) o.fail(FAILED, err);
            }
            Map<String, Object> c = classRow(i(cid));
            if (c == null) o.x.o("Class").e("ID", cid).raw(clientsXml(results)).c("Class");
            else classXml(o.x, c, clients.isEmpty() ? null : clients.get(0), clientsXml(results), false);
        }
        o.x.c("Classes");
        o.count = list(q, "ClassIDs").size();
    }

    /** Books one client into one class (or its waitlist); returns the failure message or null. */
    String bookClass(String clientId, int classId, boolean waitlist, boolean requirePayment, boolean test, Integer serviceId) {
        Map<String, Object> c = classRow(classId);
        Map<String, Object> client = clientRow(clientId);
        if (c == null) return "ClassID: " + classId + " - Class does not exist.";
        if (client == null) return "ClientID " + clientId + " does not exist.";
        if (b(client.get("inactive"))) return "ClientID " + clientId + " is inactive.";
        if (b(c.get("is_canceled"))) return "ClassID: " + classId + " - Class has been cancelled.";
        LocalDateTime start = (LocalDateTime) c.get("start_dt"), end = (LocalDateTime) c.get("end_dt");
        if (!start.isAfter(LocalDateTime.now())) return "ClassID: " + classId + " - Client is outside scheduling window.";
        Object prereq = s.scalar("SELECT p.prereq_description_id FROM class_prereqs p WHERE p.class_description_id = ? AND NOT EXISTS "
                + "(SELECT 1 FROM visits v JOIN classes c2 ON c2.id = v.class_id JOIN class_schedules cs2 ON cs2.id = c2.class_schedule_id "
                + "WHERE v.client_id = ? AND cs2.class_description_id = p.prereq_description_id AND v.start_dt < LOCALTIMESTAMP AND NOT v.late_cancelled)",
                c.get("class_description_id"), clientId);
        if (prereq != null) return "ClassID: " + classId + " Class prereq ClassID: " + prereq + " - Client does not meet the prereqs for this class.";
        Map<String, Object> clash = s.one("SELECT name, start_dt FROM visits WHERE client_id = ? AND NOT late_cancelled "
                + "AND start_dt < ? AND end_dt > ? ORDER BY class_id = ? DESC", clientId, end, start, classId);
        if (clash != null) return "Client is already booked at this time\n" + clash.get("name") + " at " + Xml.fmt(clash.get("start_dt"));
        int program = i(c.get("program_id"));
        Map<String, Object> service = serviceId != null ? s.one("SELECT * FROM client_services WHERE id = ?", serviceId)
                : findService(clientId, program, start.toLocalDate());
        if (full(c)) {
            if (!waitlist || !b(c.get("allow_waitlist"))) return "ClassID: " + classId + " - Class is full.";
            if (s.one("SELECT id FROM waitlist WHERE class_id = ? AND client_id = ?", classId, clientId) != null)
                return "ClassID: " + classId + " in waitlist - Client is already in waitlist.";
            if (requirePayment && service == null) return "Client needs a service to join the waitlist for ClassID: " + classId + ".";
            if (!test) s.update("INSERT INTO waitlist(class_id, client_id, request_dt) VALUES (?,?,?)", classId, clientId, LocalDateTime.now());
            return null;
        }
        if (requirePayment && service == null) return "ClientID " + clientId + " has no available payments for ClassID " + classId;
        if (!test) {
            if (service != null) s.update("UPDATE client_services SET remaining = remaining - 1 WHERE id = ?", service.get("id"));
            s.update("INSERT INTO visits(client_id, class_id, start_dt, end_dt, name, staff_id, location_id, web_signup, client_service_id) "
                    + "VALUES (?,?,?,?,?,?,?,TRUE,?)", clientId, classId, start, end, c.get("cd_name"), c.get("staff_id"),
                    c.get("location_id"), service == null ? null : service.get("id"));
            s.update("DELETE FROM waitlist WHERE class_id = ? AND client_id = ?", classId, clientId);
        }
        return null;
    }

    private void removeClientsFromClasses(Element q, Out o) {
        boolean late = b(text(q, "LateCancel")), test = b(text(q, "Test"));
        List<String> clients = list(q, "ClientIDs");
        o.x.o("Classes");
        for (String cid : list(q, "ClassIDs")) {
            List<String[]> results = new ArrayList<>();
            for (String client : clients) {
                String err = cancelClass(client, i(cid), late, test);
                results.add(new String[]{client, err == null ? "Removed" : "Failed", err});
                if (err != null) o.fail(FAILED, err);
            }
            Map<String, Object> c = classRow(i(cid));
            if (c == null) o.x.o("Class").e("ID", cid).raw(clientsXml(results)).c("Class");
            else classXml(o.x, c, clients.isEmpty() ? null : clients.get(0), clientsXml(results), false);
        }
        o.x.c("Classes");
        o.count = list(q, "ClassIDs").size();
    }

    private String cancelClass(String clientId, int classId, boolean late, boolean test) {
        Map<String, Object> c = classRow(classId);
        if (c == null) return "ClassID: " + classId + " - Class does not exist.";
        Map<String, Object> v = s.one("SELECT * FROM visits WHERE client_id = ? AND class_id = ? AND NOT late_cancelled", clientId, classId);
        if (v == null) return "ClientID " + clientId + " is not booked into ClassID " + classId + ".";
        LocalDateTime start = (LocalDateTime) c.get("start_dt");
        if (b(c.get("hide_cancel"))) return "ClassID: " + classId + " - Cancellation is not allowed for this class.";
        if (!start.isAfter(LocalDateTime.now())) return "ClassID: " + classId + " - Cancellation is not allowed after the class has started.";
        boolean inWindow = start.isBefore(LocalDateTime.now().plusHours(i(c.get("late_cancel_hours"))));
        if (inWindow && !late) return "ClassID: " + classId + " - Client is inside the late cancel window; send LateCancel to late cancel.";
        if (test) return null;
        if (inWindow) {
            s.update("UPDATE visits SET late_cancelled = TRUE WHERE id = ?", v.get("id"));
        } else {
            s.update("DELETE FROM visits WHERE id = ?", v.get("id"));
            if (v.get("client_service_id") != null)
                s.update("UPDATE client_services SET remaining = remaining + 1 WHERE id = ?", v.get("client_service_id"));
        }
        // The freed place goes to the first waitlisted client who can pay for it.
        for (Map<String, Object> w : s.q("SELECT * FROM waitlist WHERE class_id = ? ORDER BY request_dt, id", classId)) {
            if (bookClass((String) w.get("client_id"), classId, false, true, false, null) == null) break;
        }
        return null;
    }

    private void removeFromWaitlist(Element q, Out o) {
        List<String> ids = list(q, "WaitlistEntryIDs");
        if (ids.isEmpty()) o.fail(INVALID, "WaitlistEntryIDs are required.");
        for (String id : ids) {
            if (s.update("DELETE FROM waitlist WHERE CAST(id AS VARCHAR) = ?", id) == 0)
                o.fail(FAILED, "WaitlistEntryID " + id + " does not exist.");
        }
        o.count = ids.size();
    }

    private void addClientsToEnrollments(Element q, Out o) {
        LocalDateTime forward = dt(text(q, "EnrollDateForward"));
        boolean test = b(text(q, "Test"));
        List<String> clients = list(q, "ClientIDs");
        o.x.o("Enrollments");
        for (String sid : list(q, "ClassScheduleIDs")) {
            List<String[]> results = new ArrayList<>();
            for (String client : clients) {
                String err = enroll(client, i(sid), forward, test);
                results.add(new String[]{client, err == null ? "Added" : "Failed", err});
                if (err != null) o.fail(FAILED, err);
            }
            Map<String, Object> cs = s.one(SCHEDULE_SQL + "WHERE cs.id = ?", i(sid));
            if (cs == null) o.x.o("ClassSchedule").e("ID", sid).raw(clientsXml(results)).c("ClassSchedule");
            else scheduleXml(o.x, cs, clientsXml(results));
        }
        o.x.c("Enrollments");
        o.count = list(q, "ClassScheduleIDs").size();
    }

    private String enroll(String clientId, int scheduleId, LocalDateTime forward, boolean test) {
        Map<String, Object> cs = s.one(SCHEDULE_SQL + "WHERE cs.id = ?", scheduleId);
        Map<String, Object> client = clientRow(clientId);
        if (cs == null) return "ClassScheduleID " + scheduleId + " does not exist.";
        if (client == null) return "ClientID " + clientId + " does not exist.";
        if (b(client.get("inactive"))) return "ClientID " + clientId + " is inactive.";
        LocalDateTime from = forward != null ? forward : ((LocalDate) cs.get("start_date")).atStartOfDay();
        if (from.isBefore(LocalDateTime.now())) from = LocalDateTime.now();
        List<Map<String, Object>> classes = s.q(CLASS_SQL + "WHERE c.class_schedule_id = ? AND c.start_dt >= ? AND NOT c.is_canceled "
                + "ORDER BY c.start_dt", scheduleId, from);
        if (classes.isEmpty()) return "ClassScheduleID " + scheduleId + " has no classes left to enroll in.";
        List<Map<String, Object>> todo = new ArrayList<>();
        for (Map<String, Object> c : classes) {
            if (s.one("SELECT id FROM visits WHERE client_id = ? AND class_id = ? AND NOT late_cancelled", clientId, c.get("id")) != null) continue;
            if (full(c)) return "ClassScheduleID " + scheduleId + " - Enrollment is full.";
            todo.add(c);
        }
        if (todo.isEmpty()) return "Client is already booked at this time\nClient is already enrolled in ClassScheduleID " + scheduleId + ".";
        Map<String, Object> service = findService(clientId, i(cs.get("program_id")), todo.get(0) == null ? LocalDate.now()
                : ((LocalDateTime) todo.get(0).get("start_dt")).toLocalDate());
        if (service == null) return "ClientID " + clientId + " has no available payments for ClassID " + todo.get(0).get("id");
        if (test) return null;
        s.update("UPDATE client_services SET remaining = remaining - 1 WHERE id = ?", service.get("id"));
        for (Map<String, Object> c : todo) {
            s.update("INSERT INTO visits(client_id, class_id, start_dt, end_dt, name, staff_id, location_id, web_signup, client_service_id) "
                    + "VALUES (?,?,?,?,?,?,?,TRUE,?)", clientId, c.get("id"), c.get("start_dt"), c.get("end_dt"), c.get("cd_name"),
                    c.get("staff_id"), c.get("location_id"), service.get("id"));
        }
        return null;
    }

    // ================= AppointmentService =================

    private void getBookableItems(Element q, Out o) {
        List<String> types = list(q, "SessionTypeIDs"), locs = list(q, "LocationIDs"), staffIds = list(q, "StaffIDs");
        LocalDateTime from = startOfDay(dt(text(q, "StartDate"))), to = endOfDay(dt(text(q, "EndDate")));
        if (from == null) from = LocalDate.now().atStartOfDay();
        if (to == null) to = from.toLocalDate().atTime(23, 59, 59);
        LocalDateTime now = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES);
        now = now.plusMinutes((15 - now.getMinute() % 15) % 15);
        List<Map<String, Object>> items = new ArrayList<>();
        for (Map<String, Object> a : availabilities(types, locs, staffIds)) {
            int len = i(a.get("default_time_length"));
            for (LocalDate day = from.toLocalDate(); !day.isAfter(to.toLocalDate()); day = day.plusDays(1)) {
                if (((String) a.get("days")).charAt(day.getDayOfWeek().getValue() - 1) != '1') continue;
                LocalDateTime ws = max(day.atTime((LocalTime) a.get("start_time")), max(from, now));
                LocalDateTime we = day.atTime((LocalTime) a.get("end_time"));
                if (we.isAfter(to)) we = to;
                // Cut the window around the staff member's booked appointments.
                for (Map<String, Object> ap : s.q("SELECT start_dt, end_dt FROM appointments WHERE staff_id = ? AND status = 'Booked' "
                        + "AND start_dt < ? AND end_dt > ? ORDER BY start_dt", a.get("staff_id"), we, ws)) {
                    LocalDateTime as = (LocalDateTime) ap.get("start_dt"), ae = (LocalDateTime) ap.get("end_dt");
                    if (ChronoUnit.MINUTES.between(ws, as) >= len) items.add(item(a, ws, as, len));
                    if (ae.isAfter(ws)) ws = ae;
                }
                if (ChronoUnit.MINUTES.between(ws, we) >= len) items.add(item(a, ws, we, len));
            }
        }
        items.sort((x, y) -> ((LocalDateTime) x.get("start")).compareTo((LocalDateTime) y.get("start")));
        o.x.o("ScheduleItems");
        for (Map<String, Object> it : items) {
            Map<String, Object> a = (Map<String, Object>) it.get("a");
            o.x.o("ScheduleItem", "Availability");
            staffXml(o.x, a);
            sessionTypeXml(o.x, a.get("session_type_id"), a.get("st_name"), a.get("default_time_length"), a.get("program_id"));
            o.x.o("Programs").o("Program").e("ID", a.get("program_id")).e("Name", a.get("program_name"))
                    .e("ScheduleType", a.get("schedule_type")).c("Program").c("Programs");
            locationXml(o.x, a);
            o.x.e("ID", a.get("id")).e("StartDateTime", it.get("start")).e("EndDateTime", it.get("end"))
                    .e("BookableEndDateTime", it.get("bookable")).c("ScheduleItem");
        }
        o.x.c("ScheduleItems");
        o.count = items.size();
    }

    private static Map<String, Object> item(Map<String, Object> a, LocalDateTime start, LocalDateTime end, int len) {
        return JsonApi.map("a", a, "start", start, "end", end, "bookable", end.minusMinutes(len));
    }

    private List<Map<String, Object>> availabilities(List<String> types, List<String> locs, List<String> staffIds) {
        StringBuilder where = new StringBuilder("WHERE st.online_bookable");
        List<Object> p = new ArrayList<>();
        in(where, p, "a.session_type_id", types);
        in(where, p, "a.location_id", locs);
        in(where, p, "a.staff_id", staffIds);
        in(where, p, "l.site_id", sites);
        return s.q("SELECT a.*, st.name AS st_name, st.default_time_length, st.program_id, pr.name AS program_name, "
                + "pr.schedule_type, s.name AS staff_name, s.first_name AS staff_first, s.last_name AS staff_last, s.image_url, s.bio, "
                + "l.name AS loc_name, l.address, l.address2, l.city, l.state AS loc_state, l.postal_code AS loc_postal, l.site_id "
                + "FROM staff_availability a JOIN session_types st ON st.id = a.session_type_id JOIN programs pr ON pr.id = st.program_id "
                + "JOIN staff s ON s.id = a.staff_id JOIN locations l ON l.id = a.location_id " + where + " ORDER BY a.id", p.toArray());
    }

    /** Availability rows under which a staff member (any when staffId is null) is free for [start, end). */
    private List<Map<String, Object>> freeSlots(int sessionType, Long staffId, Integer location, LocalDateTime start, LocalDateTime end) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (!end.toLocalDate().equals(start.toLocalDate()) && !end.toLocalTime().equals(LocalTime.MIDNIGHT)) return out;
        for (Map<String, Object> a : availabilities(List.of(String.valueOf(sessionType)),
                location == null ? List.of() : List.of(String.valueOf(location)), staffId == null ? List.of() : List.of(String.valueOf(staffId)))) {
            if (((String) a.get("days")).charAt(start.getDayOfWeek().getValue() - 1) != '1') continue;
            if (start.toLocalTime().isBefore((LocalTime) a.get("start_time")) || end.toLocalTime().isAfter((LocalTime) a.get("end_time"))) continue;
            if (s.one("SELECT id FROM appointments WHERE staff_id = ? AND status = 'Booked' AND start_dt < ? AND end_dt > ?",
                    a.get("staff_id"), end, start) != null) continue;
            out.add(a);
        }
        return out;
    }

    private void getActiveSessionTimes(Element q, Out o) {
        List<String> types = list(q, "SessionTypeIDs");
        LocalDateTime from = dt(text(q, "StartTime")), to = dt(text(q, "EndTime"));
        o.x.o("Times");
        int n = 0;
        if (from != null && to != null && !types.isEmpty()) {
            Map<String, Object> st = s.one("SELECT * FROM session_types WHERE CAST(id AS VARCHAR) = ?", types.get(0));
            int len = st == null ? 30 : i(st.get("default_time_length"));
            for (LocalDateTime t = from; !t.isAfter(to); t = t.plusMinutes(15)) {
                if (st != null && t.isAfter(LocalDateTime.now()) && !freeSlots(i(st.get("id")), null, null, t, t.plusMinutes(len)).isEmpty()) {
                    o.x.e("dateTime", t);
                    n++;
                }
            }
        }
        o.x.c("Times");
        o.count = n;
    }

    private void addOrUpdateAppointments(Element q, Out o) {
        boolean test = b(text(q, "Test"));
        boolean applyPayment = text(q, "ApplyPayment") == null || b(text(q, "ApplyPayment"));
        o.x.o("Appointments");
        for (Element a : Xml.items(q, "Appointments")) {
            String idText = text(a, "ID");
            long[] id = {blank(idText) ? 0 : Long.parseLong(idText)};
            String err = id[0] > 0 ? updateAppointment((int) id[0], text(a, "Client/ID"), text(a, "Execute"), test)
                    : bookAppointment(a, applyPayment, test, id);
            if (err != null) o.fail(FAILED, err);
            Map<String, Object> row = id[0] > 0 ? s.one(APPT_SQL + "WHERE a.id = ?", id[0]) : null;
            String action = err != null ? "Failed" : idText == null ? "Added" : "Updated";
            o.x.o("Appointment");
            if (row != null) appointmentXml(o.x, row);
            else o.x.e("StartDateTime", text(a, "StartDateTime")).e("Notes", text(a, "Notes"));
            o.x.e("Action", action);
            if (err != null) o.x.strings("Messages", List.of(err));
            o.x.c("Appointment");
        }
        o.x.c("Appointments");
        o.count = Xml.items(q, "Appointments").size();
    }

    private String bookAppointment(Element a, boolean applyPayment, boolean test, long[] idOut) {
        String clientId = text(a, "Client/ID");
        Map<String, Object> client = clientRow(clientId);
        if (client == null) return "ClientID " + clientId + " does not exist.";
        if (b(client.get("inactive"))) return "ClientID " + clientId + " is inactive.";
        Map<String, Object> st = s.one("SELECT st.*, p.name AS program_name FROM session_types st JOIN programs p ON p.id = st.program_id "
                + "WHERE CAST(st.id AS VARCHAR) = ?", text(a, "SessionType/ID"));
        if (st == null) return "SessionTypeID " + text(a, "SessionType/ID") + " does not exist.";
        LocalDateTime start = dt(text(a, "StartDateTime"));
        if (start == null) return "StartDateTime is required.";
        LocalDateTime end = start.plusMinutes(i(st.get("default_time_length")));
        Long staffId = blank(text(a, "Staff/ID")) ? null : Long.valueOf(text(a, "Staff/ID"));
        Integer location = blank(text(a, "Location/ID")) ? null : i(text(a, "Location/ID"));
        if (!start.isAfter(LocalDateTime.now())) return "The appointment time is not available: it is in the past.";
        List<Map<String, Object>> slots = freeSlots(i(st.get("id")), staffId, location, start, end);
        if (slots.isEmpty()) return "The appointment time is not available for this staff member.";
        Map<String, Object> slot = slots.get(0);
        String res = text(a, "Resources/Resource/ID");
        if (!blank(res) && s.one("SELECT id FROM appointments WHERE CAST(resource_id AS VARCHAR) = ? AND status = 'Booked' "
                + "AND start_dt < ? AND end_dt > ?", res, end, start) != null) return "The resource is not available at this time.";
        Map<String, Object> clash = s.one("SELECT name, start_dt FROM visits WHERE client_id = ? AND NOT late_cancelled AND start_dt < ? "
                + "AND end_dt > ?", clientId, end, start);
        if (clash != null) return "Client is already booked at this time\n" + clash.get("name") + " at " + Xml.fmt(clash.get("start_dt"));
        Map<String, Object> service = applyPayment ? findService(clientId, i(st.get("program_id")), start.toLocalDate()) : null;
        if (applyPayment && service == null)
            return "ClientID " + clientId + " has no available payments for SessionTypeID " + st.get("id") + ".";
        if (test) return null;
        if (service != null) s.update("UPDATE client_services SET remaining = remaining - 1 WHERE id = ?", service.get("id"));
        idOut[0] = s.insert("INSERT INTO appointments(client_id, staff_id, session_type_id, resource_id, location_id, start_dt, end_dt, "
                + "notes, status, client_service_id) VALUES (?,?,?,?,?,?,?,?,'Booked',?)", clientId, slot.get("staff_id"), st.get("id"),
                blank(res) ? null : i(res), slot.get("location_id"), start, end, text(a, "Notes"), service == null ? null : service.get("id"));
        s.update("INSERT INTO visits(client_id, appointment_id, start_dt, end_dt, name, staff_id, location_id, web_signup, client_service_id) "
                + "VALUES (?,?,?,?,?,?,?,TRUE,?)", clientId, idOut[0], start, end, st.get("name"), slot.get("staff_id"),
                slot.get("location_id"), service == null ? null : service.get("id"));
        return null;
    }

    private String updateAppointment(int id, String clientId, String execute, boolean test) {
        Map<String, Object> a = s.one(APPT_SQL + "WHERE a.id = ?", id);
        if (a == null) return "AppointmentID " + id + " does not exist.";
        if (clientId != null && !clientId.equals(a.get("client_id"))) return "AppointmentID " + id + " is not booked for ClientID " + clientId + ".";
        if (execute == null) return null;
        boolean late = "latecancel".equalsIgnoreCase(execute);
        if (!late && !"cancel".equalsIgnoreCase(execute)) return "Execute must be cancel or latecancel.";
        if (!"Booked".equals(a.get("status"))) return "AppointmentID " + id + " is not booked.";
        LocalDateTime start = (LocalDateTime) a.get("start_dt");
        if (!start.isAfter(LocalDateTime.now())) return "AppointmentID " + id + " has already started.";
        boolean inWindow = start.isBefore(LocalDateTime.now().plusHours(i(a.get("late_cancel_hours"))));
        if (inWindow && !late) return "AppointmentID " + id + " - Client is inside the late cancel window; send latecancel.";
        if (test) return null;
        s.update("UPDATE appointments SET status = ? WHERE id = ?", late ? "LateCancelled" : "Cancelled", id);
        if (late) {
            s.update("UPDATE visits SET late_cancelled = TRUE WHERE appointment_id = ?", id);
        } else {
            s.update("DELETE FROM visits WHERE appointment_id = ?", id);
            if (a.get("client_service_id") != null)
                s.update("UPDATE client_services SET remaining = remaining + 1 WHERE id = ?", a.get("client_service_id"));
        }
        return null;
    }

    // ================= ClientService =================

    private void validateLogin(Element q, Out o) {
        String user = text(q, "Username"), pass = text(q, "Password");
        Map<String, Object> c = blank(user) || pass == null ? null : s.one("SELECT * FROM clients WHERE (LOWER(username) = LOWER(?) "
                + "OR LOWER(email) = LOWER(?)) AND password = ? ORDER BY LOWER(username) = LOWER(?) DESC", user.trim(), user.trim(), pass, user.trim());
        if (c == null) {
            o.fail(FAILED, "Invalid Username/Password.");
            return;
        }
        o.x.e("GUID", UUID.randomUUID().toString());
        clientXml(o.x, c, null);
        o.count = 1;
    }

    private void getClients(Element q, Out o) {
        List<String> ids = list(q, "ClientIDs");
        String search = text(q, "SearchText");
        StringBuilder where = new StringBuilder("WHERE 1=1");
        List<Object> p = new ArrayList<>();
        in(where, p, "id", ids);
        if (!blank(search)) {
            where.append(" AND (LOWER(email) LIKE ? OR LOWER(first_name) LIKE ? OR LOWER(last_name) LIKE ?)");
            for (int k = 0; k < 3; k++) p.add("%" + search.toLowerCase() + "%");
        }
        if (ids.isEmpty() && blank(search)) where.append(" AND 1=0");
        List<Map<String, Object>> rows = s.q("SELECT * FROM clients " + where + " ORDER BY id", p.toArray());
        o.x.o("Clients");
        for (Map<String, Object> c : rows) clientXml(o.x, c, null);
        o.x.c("Clients");
        o.count = rows.size();
    }

    private static final String[][] CLIENT_FIELDS = {{"FirstName", "first_name"}, {"LastName", "last_name"}, {"Email", "email"},
            {"Username", "username"}, {"Password", "password"}, {"AddressLine1", "address_line1"}, {"AddressLine2", "address_line2"},
            {"City", "city"}, {"State", "state"}, {"PostalCode", "postal_code"}, {"Country", "country"},
            {"MobilePhone", "mobile_phone"}, {"HomePhone", "home_phone"}, {"WorkPhone", "work_phone"}, {"BirthDate", "birth_date"},
            {"Gender", "gender"}, {"ReferredBy", "referred_by"}, {"HomeLocation", "home_location_id"},
            {"EmergencyContactInfoName", "emergency_contact_name"}, {"EmergencyContactInfoPhone", "emergency_contact_phone"},
            {"EmergencyContactInfoRelationship", "emergency_contact_relationship"}, {"EmergencyContactInfoEmail", "emergency_contact_email"},
            {"LiabilityRelease", "liability_release"}, {"PhotoURL", "photo_url"}};

    private void addOrUpdateClients(Element q, Out o) {
        boolean test = b(text(q, "Test"));
        String action = text(q, "UpdateAction");
        o.x.o("Clients");
        for (Element ce : Xml.items(q, "Clients")) {
            String id = text(ce, "ID");
            boolean exists = !blank(id) && clientRow(id) != null;
            List<String> errs = new ArrayList<>();
            if (!exists && "Update".equalsIgnoreCase(action) && !blank(id)) errs.add("ClientID " + id + " does not exist.");
            List<String> cols = new ArrayList<>();
            List<Object> vals = new ArrayList<>();
            for (String[] f : CLIENT_FIELDS) {
                Element fe = Xml.el(ce, f[0]);
                if (fe == null) continue;
                String v = Xml.el(fe, "ID") != null ? text(fe, "ID") : text(ce, f[0]);
                try {
                    vals.add(f[1].equals("birth_date") ? dt(v) : f[1].equals("liability_release") ? (Object) b(v)
                            : f[1].equals("home_location_id") ? (blank(v) ? null : (Object) i(v)) : v == null ? "" : v);
                    cols.add(f[1]);
                } catch (RuntimeException e) {
                    errs.add(f[0].replace("/ID", "") + " is not valid.");
                }
            }
            String email = (String) value(cols, vals, "email");
            if (!exists) {
                List<String> required = new ArrayList<>(List.of("FirstName", "LastName", "Email"));
                for (Map<String, Object> rf : s.q("SELECT name FROM required_fields ORDER BY pos")) required.add((String) rf.get("name"));
                for (String f : required) if (blank(text(ce, f))) errs.add(f + " is a required field.");
            }
            if (email != null && !email.isEmpty() && !email.matches(StubServer.EMAIL)) errs.add("Email " + email + " is not valid.");
            if (!blank(email) && s.one("SELECT id FROM clients WHERE LOWER(email) = LOWER(?) AND id <> ?", email, blank(id) ? "" : id) != null)
                errs.add("The email address " + email + " is already in use.");
            String username = (String) value(cols, vals, "username");
            if (!blank(username) && s.one("SELECT id FROM clients WHERE LOWER(username) = LOWER(?) AND id <> ?", username, blank(id) ? "" : id) != null)
                errs.add("The username " + username + " is already in use.");
            Element card = Xml.el(ce, "ClientCreditCard");
            if (card != null) cardColumns(card, cols, vals, errs);
            if (errs.isEmpty() && !test) {
                if (!exists) {
                    if (blank(id)) id = String.valueOf(s.scalar("SELECT NEXT VALUE FOR client_ids"));
                    if (blank(username) && !blank(email)) { cols.add("username"); vals.add(email); }
                    s.update("INSERT INTO clients(id) VALUES (?)", id);
                }
                if (!cols.isEmpty()) {
                    StringBuilder set = new StringBuilder();
                    for (String col : cols) set.append(set.length() == 0 ? "" : ", ").append(col).append(" = ?");
                    vals.add(id);
                    s.update("UPDATE clients SET " + set + " WHERE id = ?", vals.toArray());
                }
            }
            Map<String, Object> row = errs.isEmpty() && !blank(id) ? clientRow(id) : null;
            if (row != null) {
                clientXml(o.x, row, exists ? "Updated" : "Added");
            } else {
                o.x.o("Client").e("ID", id).e("FirstName", text(ce, "FirstName")).e("LastName", text(ce, "LastName"))
                        .e("Email", text(ce, "Email")).e("Action", "Failed").strings("Messages", errs).c("Client");
                if (!errs.isEmpty()) o.fail(FAILED, errs.get(0));
            }
        }
        o.x.c("Clients");
        o.count = Xml.items(q, "Clients").size();
    }

    private static Object value(List<String> cols, List<Object> vals, String col) {
        int k = cols.indexOf(col);
        return k < 0 ? null : vals.get(k);
    }

    /** Card fields of a client update: the number may come in CardNumber or (full) in LastFour. */
    private static void cardColumns(Element card, List<String> cols, List<Object> vals, List<String> errs) {
        String number = text(card, "CardNumber");
        if (blank(number)) number = text(card, "LastFour");
        number = number == null ? "" : number.replaceAll("[\\s-]", "");
        String month = text(card, "ExpMonth"), year = text(card, "ExpYear");
        if (!luhn(number)) errs.add("Card number is invalid.");
        else if (!notExpired(month, year)) errs.add("Card has expired.");
        if (!errs.isEmpty()) return;
        String[][] f = {{"card_number", number}, {"card_type", cardType(number)}, {"card_holder", text(card, "CardHolder")},
                {"card_exp_month", month}, {"card_exp_year", year}, {"card_address", text(card, "Address")},
                {"card_city", text(card, "City")}, {"card_state", text(card, "State")}, {"card_postal_code", text(card, "PostalCode")}};
        for (String[] kv : f) {
            cols.add(kv[0]);
            vals.add(kv[1]);
        }
    }

    private void getClientSchedule(Element q, Out o) {
        String client = text(q, "ClientID");
        LocalDateTime from = startOfDay(dt(text(q, "StartDate"))), to = endOfDay(dt(text(q, "EndDate")));
        if (from == null) from = LocalDate.now().atStartOfDay();
        if (to == null) to = from.toLocalDate().atTime(23, 59, 59);
        List<Map<String, Object>> rows = s.q(VISIT_SQL + "WHERE v.client_id = ? AND v.start_dt >= ? AND v.start_dt <= ? "
                + "AND (NOT v.late_cancelled OR v.start_dt < ?) ORDER BY v.start_dt", client, from, to, LocalDateTime.now());
        o.x.o("Visits");
        for (Map<String, Object> v : rows) visitXml(o.x, v);
        o.x.c("Visits");
        o.count = rows.size();
    }

    private void getClientPurchases(Element q, Out o) {
        LocalDateTime from = startOfDay(dt(text(q, "StartDate"))), to = endOfDay(dt(text(q, "EndDate")));
        if (from == null) from = LocalDateTime.now().minusYears(1);
        if (to == null) to = LocalDateTime.now();
        List<Map<String, Object>> rows = s.q("SELECT i.*, sa.sale_dt, sa.location_id, l.name AS loc_name FROM sale_items i "
                + "JOIN sales sa ON sa.id = i.sale_id LEFT JOIN locations l ON l.id = sa.location_id "
                + "WHERE sa.client_id = ? AND sa.sale_dt >= ? AND sa.sale_dt <= ? ORDER BY sa.sale_dt DESC, i.id", text(q, "ClientID"), from, to);
        o.x.o("Purchases");
        for (Map<String, Object> r : rows) {
            LocalDateTime at = (LocalDateTime) r.get("sale_dt");
            o.x.o("SaleItem").o("Sale").e("ID", r.get("sale_id")).e("SaleDate", at.toLocalDate()).e("SaleTime", at)
                    .e("SaleDateTime", at).o("Location").e("ID", r.get("location_id")).e("Name", r.get("loc_name")).c("Location")
                    .c("Sale").e("Description", r.get("description")).e("AccountPayment", false).e("Price", r.get("price"))
                    .e("AmountPaid", r.get("amount_paid")).e("Discount", r.get("discount")).e("Tax", r.get("tax"))
                    .e("Returned", b(r.get("returned"))).e("Quantity", r.get("quantity")).c("SaleItem");
        }
        o.x.c("Purchases");
        o.count = rows.size();
    }

    private void getClientServices(Element q, Out o) {
        StringBuilder where = new StringBuilder("WHERE cs.client_id = ?");
        List<Object> p = new ArrayList<>(List.of(text(q, "ClientID")));
        in(where, p, "cs.program_id", list(q, "ProgramIDs"));
        if (b(text(q, "ShowActiveOnly"))) where.append(" AND cs.remaining > 0 AND cs.expiration_date >= CURRENT_DATE");
        List<Map<String, Object>> rows = s.q("SELECT cs.*, p.name AS program_name, p.schedule_type FROM client_services cs "
                + "JOIN programs p ON p.id = cs.program_id " + where + " ORDER BY cs.expiration_date", p.toArray());
        o.x.o("ClientServices");
        for (Map<String, Object> r : rows) {
            boolean current = i(r.get("remaining")) > 0 && !((LocalDate) r.get("expiration_date")).isBefore(LocalDate.now());
            o.x.o("ClientService").e("Current", current).e("Count", r.get("session_count")).e("Remaining", r.get("remaining"))
                    .e("ID", r.get("id")).e("Name", r.get("name")).e("PaymentDate", r.get("active_date"))
                    .e("ActiveDate", r.get("active_date")).e("ExpirationDate", r.get("expiration_date"))
                    .o("Program").e("ID", r.get("program_id")).e("Name", r.get("program_name"))
                    .e("ScheduleType", r.get("schedule_type")).c("Program").c("ClientService");
        }
        o.x.c("ClientServices");
        o.count = rows.size();
    }

    private void sendUserNewPassword(Element q, Out o) {
        String email = text(q, "UserEmail");
        Map<String, Object> c = blank(email) ? null : s.one("SELECT * FROM clients WHERE LOWER(email) = LOWER(?)", email.trim());
        if (c == null) {
            o.fail(FAILED, "No client was found with the email address " + email + ".");
            return;
        }
        String pw = "reset" + (100000 + new java.util.Random().nextInt(900000));
        s.update("UPDATE clients SET password = ? WHERE id = ?", pw, c.get("id"));
        s.update("INSERT INTO password_resets(client_id, email, new_password, created) VALUES (?,?,?,?)", c.get("id"), email, pw,
                LocalDateTime.now());
        o.count = 1;
    }

    private void strings(Out o, String tag, String sql) {
        List<String> l = new ArrayList<>();
        for (Map<String, Object> r : s.q(sql)) l.add((String) r.get("name"));
        o.x.strings(tag, l);
        o.count = l.size();
    }

    // ================= SaleService =================

    private void getServices(Element q, Out o) {
        List<String> programs = new ArrayList<>(list(q, "ProgramIDs"));
        String classId = text(q, "ClassID"), scheduleId = text(q, "ClassScheduleID");
        List<String> types = list(q, "SessionTypeIDs");
        if (!blank(classId) && !"0".equals(classId)) {
            Map<String, Object> c = classRow(i(classId));
            programs.add(c == null ? "-1" : String.valueOf(c.get("program_id")));
        }
        if (!blank(scheduleId) && !"0".equals(scheduleId)) {
            Map<String, Object> cs = s.one(SCHEDULE_SQL + "WHERE cs.id = ?", i(scheduleId));
            programs.add(cs == null ? "-1" : String.valueOf(cs.get("program_id")));
        }
        for (String t : types) {
            Object prog = s.scalar("SELECT program_id FROM session_types WHERE CAST(id AS VARCHAR) = ?", t);
            programs.add(prog == null ? "-1" : prog.toString());
        }
        StringBuilder where = new StringBuilder("WHERE 1=1");
        List<Object> p = new ArrayList<>();
        in(where, p, "program_id", programs);
        in(where, p, "id", list(q, "ServiceIDs"));
        if (b(text(q, "SellOnline"))) where.append(" AND sell_online");
        List<Map<String, Object>> rows = s.q("SELECT * FROM services " + where + " ORDER BY id", p.toArray());
        o.x.o("Services");
        for (Map<String, Object> r : rows) serviceXml(o.x, r);
        o.x.c("Services");
        o.count = rows.size();
    }

    private void checkout(Element q, Out o) {
        boolean test = b(text(q, "Test"));
        String clientId = text(q, "ClientID");
        Map<String, Object> client = clientRow(clientId);
        if (client == null) { o.fail(INVALID, "ClientID " + clientId + " does not exist."); return; }
        if (b(client.get("inactive"))) { o.fail(FAILED, "ClientID " + clientId + " is inactive."); return; }
        String promoCode = text(q, "PromotionCode");
        if (!blank(promoCode) && s.one("SELECT code FROM promo_codes WHERE UPPER(code) = UPPER(?) AND start_date <= CURRENT_DATE "
                + "AND end_date >= CURRENT_DATE AND (NOT single_use OR NOT EXISTS (SELECT 1 FROM promo_uses u WHERE u.code = promo_codes.code "
                + "AND u.client_id = ?))", promoCode.trim(), clientId) == null) {
            o.fail(FAILED, "Promotion code " + promoCode + " is not valid.");
            return;
        }
        // Totals exactly as the app computes them: p = online price less discount, tax = trunc2(p * rate).
        List<Object[]> lines = new ArrayList<>();
        double sub = 0, disc = 0, tax = 0, total = 0;
        float totalF = 0;
        for (Element ci : Xml.items(q, "CartItems")) {
            String sid = text(ci, "Item/ID");
            Map<String, Object> svc = s.one("SELECT * FROM services WHERE CAST(id AS VARCHAR) = ?", sid);
            if (svc == null || !b(svc.get("sell_online"))) { o.fail(FAILED, "Service " + sid + " is not available for online sale."); return; }
            int qty = blank(text(ci, "Quantity")) ? 1 : i(text(ci, "Quantity"));
            double price = d(svc.get("online_price"));
            double discount = blank(text(ci, "DiscountAmount")) ? 0 : d(text(ci, "DiscountAmount"));
            if (discount == 0 && !blank(promoCode)) {
                Map<String, Object> pr = s.one("SELECT * FROM promo_codes WHERE UPPER(code) = UPPER(?) AND (service_id IS NULL OR service_id = ?) "
                        + "AND (category_id IS NULL OR category_id = ?) ORDER BY id", promoCode.trim(), svc.get("id"), svc.get("category_id"));
                if (pr != null) discount = pr.get("discount_percent") != null ? round2(price * d(pr.get("discount_percent")) / 100)
                        : Math.min(price, d(pr.get("discount_amount")));
            }
            if (discount < 0 || discount > price + 0.001) { o.fail(FAILED, "DiscountAmount for service " + sid + " is not valid."); return; }
            double p = price - discount, t = Math.floor(p * d(svc.get("tax_rate")) * 100) / 100;
            float pf = (float) p, tf = (float) Math.floor(pf * (float) d(svc.get("tax_rate")) * 100) / 100;
            for (int k = 0; k < qty; k++) {
                sub += price;
                disc += discount;
                tax += t;
                total += p + t;
                totalF += pf + tf;
            }
            lines.add(new Object[]{svc, qty, discount, t, ci});
        }
        if (lines.isEmpty()) { o.fail(INVALID, "The shopping cart is empty."); return; }
        total = Math.round(total * 100) / 100.0;
        double paid = 0, debit = 0;
        boolean comp = false;
        String cardNumber = null, lastFour = null;
        Element saveCard = null;
        for (Element pay : Xml.items(q, "Payments")) {
            String type = Xml.type(pay);
            double amount = d(text(pay, "Amount"));
            paid += amount;
            switch (type) {
                case "CompInfo":
                    comp = true;
                    break;
                case "DebitAccountInfo":
                    debit += amount;
                    break;
                case "CreditCardInfo":
                    cardNumber = text(pay, "CreditCardNumber") == null ? "" : text(pay, "CreditCardNumber").replaceAll("[\\s-]", "");
                    if (!luhn(cardNumber)) { o.fail(FAILED, "Card number is invalid."); return; }
                    if (!notExpired(text(pay, "ExpMonth"), text(pay, "ExpYear"))) { o.fail(FAILED, "Card has expired."); return; }
                    lastFour = cardNumber.substring(cardNumber.length() - 4);
                    if (b(text(pay, "SaveInfo"))) saveCard = pay;
                    break;
                case "StoredCardInfo":
                    String four = text(pay, "LastFour");
                    String stored = (String) client.get("card_number");
                    if (stored == null || four == null || !stored.endsWith(four.trim())) { o.fail(FAILED, "The stored card does not match."); return; }
                    lastFour = four.trim();
                    break;
                default:
                    o.fail(INVALID, "Payment type " + type + " is not supported.");
                    return;
            }
        }
        if (comp && total > 0.004) { o.fail(FAILED, "Comp payments are allowed only when the total is 0."); return; }
        if (debit > d(client.get("account_balance")) + 0.004) { o.fail(FAILED, "The client's account balance is not sufficient."); return; }
        if (Math.abs(paid - total) > 0.005 && Math.abs(paid - totalF) > 0.005) {
            o.fail(INVALID, "Payment amount " + String.format("%.2f", paid) + " does not match the shopping cart total "
                    + String.format("%.2f", total) + ".");
            cartXml(o.x, null, lines, sub, disc, tax, total, "");
            return;
        }
        long saleId = 0;
        List<String> classIds = new ArrayList<>();
        if (!test) {
            saleId = s.insert("INSERT INTO sales(client_id, sale_dt, location_id, sub_total, discount_total, tax_total, grand_total) "
                    + "VALUES (?,?,?,?,?,?,?)", clientId, LocalDateTime.now(), blank(text(q, "LocationID")) ? client.get("home_location_id")
                    : i(text(q, "LocationID")), sub, disc, tax, total);
            for (Object[] l : lines) {
                Map<String, Object> svc = (Map<String, Object>) l[0];
                double price = d(svc.get("online_price")), discount = (Double) l[2], t = (Double) l[3];
                for (int k = 0; k < (Integer) l[1]; k++) {
                    s.update("INSERT INTO sale_items(sale_id, service_id, description, price, amount_paid, discount, tax, quantity) "
                            + "VALUES (?,?,?,?,?,?,?,1)", saleId, svc.get("id"), svc.get("name"), price, price - discount + t, discount, t);
                    long cs = s.insert("INSERT INTO client_services(client_id, service_id, program_id, name, remaining, session_count, "
                            + "active_date, expiration_date) VALUES (?,?,?,?,?,?,?,?)", clientId, svc.get("id"), svc.get("program_id"),
                            svc.get("name"), svc.get("session_count"), svc.get("session_count"), LocalDate.now(),
                            LocalDate.now().plusDays(i(svc.get("expiration_days"))));
                    for (String cid : list((Element) l[4], "ClassIDs")) {
                        if (bookClass(clientId, i(cid), false, true, false, (int) cs) == null) classIds.add(cid);
                    }
                }
            }
            for (Element pay : Xml.items(q, "Payments")) {
                s.update("INSERT INTO sale_payments(sale_id, payment_type, amount, last_four) VALUES (?,?,?,?)", saleId, Xml.type(pay),
                        d(text(pay, "Amount")), "DebitAccountInfo".equals(Xml.type(pay)) || "CompInfo".equals(Xml.type(pay)) ? null : lastFour);
            }
            if (debit > 0) s.update("UPDATE clients SET account_balance = account_balance - ? WHERE id = ?", debit, clientId);
            if (saveCard != null) {
                s.update("UPDATE clients SET card_number = ?, card_type = ?, card_holder = ?, card_exp_month = ?, card_exp_year = ?, "
                        + "card_postal_code = ?, card_address = ?, card_city = ?, card_state = ? WHERE id = ?", cardNumber, cardType(cardNumber),
                        text(saveCard, "BillingName"), text(saveCard, "ExpMonth"), text(saveCard, "ExpYear"),
                        text(saveCard, "BillingPostalCode"), text(saveCard, "BillingAddress"), text(saveCard, "BillingCity"),
                        text(saveCard, "BillingState"), clientId);
            }
            if (!blank(promoCode)) s.update("INSERT INTO promo_uses VALUES (?,?,?)", promoCode.trim().toUpperCase(), clientId, saleId);
        }
        Xml classes = new Xml().o("Classes");
        for (String cid : classIds) classXml(classes, classRow(i(cid)), clientId, null, false);
        cartXml(o.x, test ? null : saleId, lines, sub, disc, tax, total, classes.c("Classes").toString());
        o.count = 1;
    }

    private void cartXml(Xml x, Long saleId, List<Object[]> lines, double sub, double disc, double tax, double total, String classes) {
        x.o("ShoppingCart").e("ID", saleId == null ? "0" : "cart-" + saleId).o("CartItems");
        int n = 0;
        for (Object[] l : lines) {
            x.o("CartItem").o("Item", "Service");
            serviceBody(x, (Map<String, Object>) l[0]);
            x.c("Item").e("DiscountAmount", l[2]).e("Quantity", l[1]).e("ID", ++n).c("CartItem");
        }
        x.c("CartItems").e("SubTotal", round2(sub)).e("DiscountTotal", round2(disc)).e("TaxTotal", round2(tax))
                .e("GrandTotal", round2(total)).raw(classes).c("ShoppingCart");
    }

    // ================= SiteService =================

    private void getResources(Element q, Out o) {
        LocalDateTime from = dt(text(q, "StartDateTime")), to = dt(text(q, "EndDateTime"));
        List<String> locs = new ArrayList<>(list(q, "LocationIDs"));
        if (!blank(text(q, "LocationID"))) locs.add(text(q, "LocationID"));
        StringBuilder where = new StringBuilder("WHERE r.for_appointments");
        List<Object> p = new ArrayList<>();
        in(where, p, "r.location_id", locs);
        in(where, p, "l.site_id", sites);
        if (from != null && to != null) {
            where.append(" AND NOT EXISTS (SELECT 1 FROM appointments a WHERE a.resource_id = r.id AND a.status = 'Booked' "
                    + "AND a.start_dt < ? AND a.end_dt > ?)");
            p.add(to);
            p.add(from);
        }
        List<Map<String, Object>> rows = s.q("SELECT r.* FROM resources r JOIN locations l ON l.id = r.location_id " + where + " ORDER BY r.id", p.toArray());
        o.x.o("Resources");
        for (Map<String, Object> r : rows) o.x.o("Resource").e("ID", r.get("id")).e("Name", r.get("name")).c("Resource");
        o.x.c("Resources");
        o.count = rows.size();
    }

    // ================= DataService =================

    private void selectData(String sql, List<Object> params, Out o) {
        if (blank(sql)) { o.fail(INVALID, "SelectSql is required."); return; }
        List<Map<String, Object>> rows;
        try {
            rows = s.appQuery(sql, params);
        } catch (Exception e) {
            o.fail(INVALID, "Invalid SQL: " + e.getMessage());
            return;
        }
        o.x.o("Results");
        for (Map<String, Object> r : rows) {
            o.x.o("Row");
            for (Map.Entry<String, Object> e : r.entrySet()) o.x.e(e.getKey(), e.getValue());
            o.x.c("Row");
        }
        o.x.c("Results");
        o.count = rows.size();
    }

    private void functionData(Element q, Out o) {
        String name = text(q, "FunctionName");
        Object sql = s.scalar("SELECT sql_text FROM data_functions WHERE LOWER(name) = LOWER(?)", name == null ? "" : name);
        if (sql == null) { o.fail(INVALID, "Function " + name + " does not exist."); return; }
        List<Object> params = new ArrayList<>();
        Matcher m = Pattern.compile(":(\\w+)").matcher((String) sql);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String value = null;
            for (Element fp : Xml.items(q, "FunctionParams")) {
                if (m.group(1).equalsIgnoreCase(text(fp, "ParamName"))) value = text(fp, "ParamValue");
            }
            params.add(value);
            m.appendReplacement(out, "?");
        }
        m.appendTail(out);
        selectData(out.toString(), params, o);
    }

    // ================= shared rows and XML =================

    Map<String, Object> classRow(int id) {
        return s.one(CLASS_SQL + "WHERE c.id = ?", id);
    }

    Map<String, Object> clientRow(String id) {
        return id == null ? null : s.one("SELECT * FROM clients WHERE id = ?", id.trim());
    }

    private Map<String, Object> findService(String clientId, int programId, LocalDate day) {
        return s.one("SELECT * FROM client_services WHERE client_id = ? AND program_id = ? AND remaining > 0 AND active_date <= ? "
                + "AND expiration_date >= ? ORDER BY expiration_date, id", clientId, programId, day, day);
    }

    /** Whether a class has no room left (in total or on the web). */
    private static boolean full(Map<String, Object> c) {
        return i(c.get("total_booked")) >= i(c.get("max_capacity")) || i(c.get("web_booked")) >= i(c.get("web_capacity"));
    }

    private void classXml(Xml x, Map<String, Object> c, String clientId, String clients, boolean visits) {
        LocalDateTime start = (LocalDateTime) c.get("start_dt");
        boolean started = !start.isAfter(LocalDateTime.now()), canceled = b(c.get("is_canceled"));
        boolean full = full(c);
        boolean enrolled = clientId != null && s.one("SELECT id FROM visits WHERE class_id = ? AND client_id = ? AND NOT late_cancelled",
                c.get("id"), clientId) != null;
        x.o("Class").e("ClassScheduleID", c.get("class_schedule_id"));
        if (visits) {
            x.o("Visits");
            for (Map<String, Object> v : s.q(VISIT_SQL + "WHERE v.class_id = ? AND NOT v.late_cancelled ORDER BY v.id", c.get("id"))) visitXml(x, v);
            x.c("Visits");
        }
        if (clients != null) x.raw(clients);
        locationXml(x, c);
        x.o("Resource").e("ID", c.get("resource_id")).e("Name", c.get("res_name")).c("Resource")
                .e("MaxCapacity", c.get("max_capacity")).e("WebCapacity", c.get("web_capacity")).e("TotalBooked", c.get("total_booked"))
                .e("TotalBookedWaitlist", c.get("waitlisted")).e("WebBooked", c.get("web_booked")).e("IsCanceled", canceled)
                .e("Substitute", b(c.get("substitute"))).e("Active", true)
                .e("IsWaitlistAvailable", !started && !canceled && full && b(c.get("allow_waitlist")))
                .e("IsEnrolled", enrolled).e("HideCancel", b(c.get("hide_cancel"))).e("ID", c.get("id"))
                .e("IsAvailable", !started && !canceled && !full).e("StartDateTime", start).e("EndDateTime", c.get("end_dt"));
        classDescriptionXml(x, c);
        staffXml(x, c);
        x.c("Class");
    }

    private void scheduleXml(Xml x, Map<String, Object> cs, String clients) {
        Map<String, Object> times = s.one("SELECT start_dt, end_dt FROM classes WHERE class_schedule_id = ? ORDER BY start_dt DESC", cs.get("id"));
        LocalDate startDate = (LocalDate) cs.get("start_date");
        LocalTime st = (LocalTime) cs.get("start_time"), et = (LocalTime) cs.get("end_time");
        if (st == null && times != null) {
            st = ((LocalDateTime) times.get("start_dt")).toLocalTime();
            et = ((LocalDateTime) times.get("end_dt")).toLocalTime();
        }
        boolean available = !((LocalDate) cs.get("end_date")).isBefore(LocalDate.now()) && s.one("SELECT c.id FROM classes c WHERE "
                + "c.class_schedule_id = ? AND c.start_dt > ? AND NOT c.is_canceled AND (SELECT COUNT(*) FROM visits v WHERE "
                + "v.class_id = c.id AND NOT v.late_cancelled) < c.max_capacity", cs.get("id"), LocalDateTime.now()) != null;
        x.o("ClassSchedule");
        if (clients != null) x.raw(clients);
        classDescriptionXml(x, cs);
        for (String day : new String[]{"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"})
            x.e("Day" + day, b(cs.get("day_" + day.toLowerCase())));
        x.e("StartTime", st == null ? null : startDate.atTime(st)).e("EndTime", et == null ? null : startDate.atTime(et));
        staffXml(x, cs);
        locationXml(x, cs);
        x.e("StartDate", startDate).e("EndDate", cs.get("end_date")).e("IsAvailable", available).e("ID", cs.get("id"));
        x.c("ClassSchedule");
    }

    private static void classDescriptionXml(Xml x, Map<String, Object> c) {
        x.o("ClassDescription").e("ID", c.get("class_description_id"))
                .e("Name", c.get("cd_name")).e("Description", c.get("cd_description"))
                .o("Program").e("ID", c.get("program_id")).e("Name", c.get("program_name")).e("ScheduleType", c.get("schedule_type")).c("Program");
        sessionTypeXml(x, c.get("st_id"), c.get("st_name"), c.get("default_time_length"), c.get("program_id"));
        x.c("ClassDescription");
    }

    private static void sessionTypeXml(Xml x, Object id, Object name, Object len, Object program) {
        x.o("SessionType").e("DefaultTimeLength", len).e("ProgramID", program).e("ID", id).e("Name", name).c("SessionType");
    }

    private static void staffXml(Xml x, Map<String, Object> r) {
        x.o("Staff").e("ID", r.get("staff_id")).e("Name", r.get("staff_name")).e("FirstName", r.get("staff_first"))
                .e("LastName", r.get("staff_last")).e("ImageURL", r.get("image_url")).e("Bio", r.get("bio")).c("Staff");
    }

    private static void locationXml(Xml x, Map<String, Object> r) {
        x.o("Location").e("SiteID", r.get("site_id")).e("ID", r.get("location_id")).e("Name", r.get("loc_name"))
                .e("Address", r.get("address")).e("Address2", r.get("address2")).e("City", r.get("city"))
                .e("StateProvCode", r.get("loc_state")).e("PostalCode", r.get("loc_postal")).c("Location");
    }

    private static void visitXml(Xml x, Map<String, Object> v) {
        x.o("Visit").e("ID", v.get("id")).e("ClassID", v.get("class_id") == null ? 0 : v.get("class_id"))
                .e("AppointmentID", v.get("appointment_id") == null ? 0 : v.get("appointment_id"))
                .e("StartDateTime", v.get("start_dt")).e("LateCancelled", b(v.get("late_cancelled")))
                .e("EndDateTime", v.get("end_dt")).e("Name", v.get("name"));
        staffXml(x, v);
        locationXml(x, v);
        x.o("Client").e("ID", v.get("client_id")).c("Client").e("WebSignup", b(v.get("web_signup")))
                .e("SignedIn", b(v.get("signed_in"))).e("MakeUp", false).c("Visit");
    }

    private static void appointmentXml(Xml x, Map<String, Object> a) {
        x.e("GenderPreference", "None").e("Duration", a.get("default_time_length")).e("ProviderID", null)
                .e("ID", a.get("id")).e("Status", a.get("status")).e("StartDateTime", a.get("start_dt"))
                .e("EndDateTime", a.get("end_dt")).e("Notes", a.get("notes")).e("StaffRequested", true)
                .o("Program").e("ID", a.get("program_id")).e("Name", a.get("program_name")).e("ScheduleType", a.get("schedule_type")).c("Program");
        sessionTypeXml(x, a.get("session_type_id"), a.get("st_name"), a.get("default_time_length"), a.get("program_id"));
        locationXml(x, a);
        staffXml(x, a);
        x.o("Client").e("ID", a.get("client_id")).c("Client");
        if (a.get("resource_id") != null)
            x.o("Resources").o("Resource").e("ID", a.get("resource_id")).e("Name", a.get("res_name")).c("Resource").c("Resources");
    }

    private void clientXml(Xml x, Map<String, Object> c, String action) {
        Map<String, Object> home = c.get("home_location_id") == null ? null
                : s.one("SELECT id, name FROM locations WHERE id = ?", c.get("home_location_id"));
        x.o("Client").e("ID", c.get("id")).e("FirstName", c.get("first_name")).e("LastName", c.get("last_name"))
                .e("Email", c.get("email")).e("Username", c.get("username")).e("AddressLine1", c.get("address_line1"))
                .e("AddressLine2", c.get("address_line2")).e("City", c.get("city")).e("State", c.get("state"))
                .e("PostalCode", c.get("postal_code")).e("Country", c.get("country"))
                .e("MobilePhone", nz(c.get("mobile_phone"))).e("HomePhone", nz(c.get("home_phone"))).e("WorkPhone", nz(c.get("work_phone")))
                .e("BirthDate", c.get("birth_date")).e("Gender", c.get("gender")).e("ReferredBy", c.get("referred_by"))
                .e("EmergencyContactInfoName", c.get("emergency_contact_name")).e("EmergencyContactInfoPhone", c.get("emergency_contact_phone"))
                .e("PhotoURL", c.get("photo_url")).e("LiabilityRelease", b(c.get("liability_release")))
                .e("Inactive", b(c.get("inactive"))).e("AccountBalance", c.get("account_balance"));
        if (home != null) x.o("HomeLocation").e("ID", home.get("id")).e("Name", home.get("name")).c("HomeLocation");
        String card = (String) c.get("card_number");
        if (card != null && card.length() >= 4) {
            x.o("ClientCreditCard").e("CardType", c.get("card_type")).e("LastFour", card.substring(card.length() - 4))
                    .e("CardHolder", c.get("card_holder")).e("City", c.get("card_city")).e("Address", c.get("card_address"))
                    .e("State", c.get("card_state")).e("PostalCode", c.get("card_postal_code"))
                    .e("ExpMonth", c.get("card_exp_month")).e("ExpYear", c.get("card_exp_year")).c("ClientCreditCard");
        }
        if (action != null) x.e("Action", action);
        x.c("Client");
    }

    private static String clientsXml(List<String[]> results) {
        Xml x = new Xml().o("Clients");
        for (String[] r : results) {
            x.o("Client").e("ID", r[0]).e("Action", r[1]);
            if (r[2] != null) x.strings("Messages", List.of(r[2]));
            x.c("Client");
        }
        return x.c("Clients").toString();
    }

    private static void serviceXml(Xml x, Map<String, Object> r) {
        x.o("Service");
        serviceBody(x, r);
        x.c("Service");
    }

    private static void serviceBody(Xml x, Map<String, Object> r) {
        x.e("Price", r.get("price")).e("OnlinePrice", r.get("online_price")).e("TaxIncluded", r.get("tax_included"))
                .e("ProgramID", r.get("program_id")).e("TaxRate", r.get("tax_rate")).e("ProductID", r.get("product_id"))
                .e("ID", r.get("id")).e("Name", r.get("name")).e("Count", r.get("session_count"));
    }

    // ================= small helpers =================

    private static void in(StringBuilder where, List<Object> p, String col, List<String> vals) {
        if (vals.isEmpty()) return;
        where.append(" AND CAST(").append(col).append(" AS VARCHAR) IN (");
        for (int k = 0; k < vals.size(); k++) {
            where.append(k == 0 ? "?" : ",?");
            p.add(vals.get(k));
        }
        where.append(')');
    }

    /** Date ranges are whole calendar days, both ends inclusive. */
    private static LocalDateTime endOfDay(LocalDateTime t) {
        return t == null ? null : t.toLocalDate().atTime(23, 59, 59);
    }

    private static LocalDateTime startOfDay(LocalDateTime t) {
        return t == null ? null : t.toLocalDate().atStartOfDay();
    }

    private static LocalDateTime max(LocalDateTime a, LocalDateTime b) {
        return a.isAfter(b) ? a : b;
    }

    private static Object nz(Object o) {
        return o == null ? "" : o;
    }

    private static double round2(double v) {
        return Math.round(v * 100) / 100.0;
    }

    static boolean luhn(String n) {
        if (n == null || !n.matches("\\d{12,19}")) return false;
        int sum = 0;
        for (int k = 0; k < n.length(); k++) {
            int dgt = n.charAt(n.length() - 1 - k) - '0';
            if (k % 2 == 1) dgt = dgt * 2 > 9 ? dgt * 2 - 9 : dgt * 2;
            sum += dgt;
        }
        return sum % 10 == 0;
    }

    static boolean notExpired(String month, String year) {
        try {
            int y = i(year), m = i(month);
            if (y < 100) y += 2000;
            return m >= 1 && m <= 12 && !YearMonth.of(y, m).isBefore(YearMonth.now());
        } catch (RuntimeException e) {
            return false;
        }
    }

    static String cardType(String n) {
        if (n.startsWith("4")) return "Visa";
        if (n.matches("5[1-5].*|2[2-7].*")) return "MasterCard";
        if (n.matches("3[47].*")) return "American Express";
        if (n.startsWith("6")) return "Discover";
        return "Other";
    }
}
