// Stands in for the Perkville loyalty-points REST API (/pkv/v1/business/{id}/...): Basic auth with a
// challenge, perks, customer connections, balance, vouchers and redeeming points for a perk.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static stubserver.JsonApi.json;
import static stubserver.JsonApi.map;
import static stubserver.StubServer.blank;
import static stubserver.StubServer.i;

class Perkville {

    private static final Pattern PATH = Pattern.compile("/v1/business/([^/]+)/(.+)");

    private final StubServer s;

    Perkville(StubServer s) {
        this.s = s;
    }

    StubServer.Resp handle(StubServer.Req r, String path) {
        Matcher m = PATH.matcher(path);
        if (!m.matches()) return error(404, "NOT_FOUND", "Unknown resource " + path);
        String bid = m.group(1), rest = java.net.URLDecoder.decode(m.group(2).replace("+", "%2B"), StandardCharsets.UTF_8);
        String auth = r.header("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) return challenge("Authentication required.");
        String[] up = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        Map<String, Object> biz = s.one("SELECT * FROM pkv_business WHERE CAST(id AS VARCHAR) = ?", bid);
        if (biz == null) return error(404, "INVALID_BUSINESS", "Business " + bid + " does not exist.");
        if (up.length < 2 || !up[0].equals(biz.get("username")) || !up[1].equals(biz.get("password")))
            return challenge("Invalid username or password.");
        int business = i(biz.get("id"));
        boolean post = "POST".equals(r.method);
        if (rest.equals("perk.json")) return perks(business);
        if (rest.equals("customer.json") && post) return addCustomer(business, r);
        if (rest.equals("connection.json") && post) return redeem(business, r);
        if (rest.equals("referral.json") && post) return refer(business, r);
        if (rest.startsWith("connection/") && rest.endsWith("/voucher.json")) return vouchers(business, rest.substring(11, rest.length() - 13));
        if (rest.startsWith("connection/") && rest.endsWith(".json")) return balance(business, rest.substring(11, rest.length() - 5));
        return error(404, "NOT_FOUND", "Unknown resource " + path);
    }

    private StubServer.Resp perks(int business) {
        List<Object> l = new ArrayList<>();
        for (Map<String, Object> p : s.q("SELECT * FROM pkv_perks WHERE business_id = ? ORDER BY id", business)) {
            l.add(map("id", p.get("id"), "title", p.get("title"), "description", p.get("description"), "points", p.get("points"),
                    "perk_type", p.get("perk_type"), "status", p.get("status"), "active", "ACTIVE".equals(p.get("status"))));
        }
        return ok(map("success", true, "perks", l));
    }

    private StubServer.Resp addCustomer(int business, StubServer.Req r) {
        String email = r.p("email");
        if (blank(email) || !email.trim().matches(StubServer.EMAIL)) return error(400, "INVALID_EMAIL", "A valid email is required.");
        if (connection(business, email) != null) return error(400, "ALREADY_CONNECTED", "This email is already connected to the business.");
        String loc = r.p("location_id");
        if (!blank(loc) && s.one("SELECT name FROM pkv_locations WHERE business_id = ? AND location_id = ?", business, loc) == null)
            return error(400, "INVALID_LOCATION", "Location " + loc + " does not belong to the business.");
        s.update("INSERT INTO pkv_connections VALUES (?,?,?,?,?,0,'ACTIVE',?)", business, email.trim(), r.p("first_name"),
                r.p("last_name"), loc, LocalDateTime.now());
        return ok(entity(connection(business, email)));
    }

    private StubServer.Resp balance(int business, String email) {
        Map<String, Object> c = connection(business, email);
        if (c == null) return error(404, "NOT_CONNECTED", "No customer with email " + email + " is connected to the business.");
        return ok(entity(c));
    }

    private StubServer.Resp vouchers(int business, String email) {
        Map<String, Object> c = connection(business, email);
        if (c == null) return error(404, "NOT_CONNECTED", "No customer with email " + email + " is connected to the business.");
        s.update("UPDATE pkv_vouchers SET status = 'EXPIRED' WHERE status = 'UNUSED' AND expiration_date < ?", LocalDateTime.now());
        List<Object> l = new ArrayList<>();
        for (Map<String, Object> v : s.q("SELECT v.*, p.title, p.points, l.name AS loc_name FROM pkv_vouchers v "
                + "JOIN pkv_perks p ON p.id = v.perk_id LEFT JOIN pkv_locations l ON l.business_id = v.business_id "
                + "AND l.location_id = v.location_id WHERE v.business_id = ? AND LOWER(v.email) = LOWER(?) ORDER BY v.created DESC",
                business, email)) l.add(voucher(v));
        return ok(map("success", true, "expanded", l));
    }

    private StubServer.Resp redeem(int business, StubServer.Req r) {
        String email = r.p("email"), perkId = r.p("perk_id"), loc = r.p("location_id");
        Map<String, Object> c = blank(email) ? null : connection(business, email);
        if (c == null) return error(400, "NOT_CONNECTED", "No customer with email " + email + " is connected to the business.");
        Map<String, Object> perk = blank(perkId) ? null
                : s.one("SELECT * FROM pkv_perks WHERE business_id = ? AND CAST(id AS VARCHAR) = ?", business, perkId.trim());
        if (perk == null || !"REDEEM".equals(perk.get("perk_type")) || !"ACTIVE".equals(perk.get("status")))
            return error(400, "INVALID_PERK", "Perk " + perkId + " cannot be redeemed.");
        if (!blank(loc) && s.one("SELECT name FROM pkv_locations WHERE business_id = ? AND location_id = ?", business, loc) == null)
            return error(400, "INVALID_LOCATION", "Location " + loc + " does not belong to the business.");
        int points = i(perk.get("points"));
        if (i(c.get("balance")) < points) return error(400, "NOT_ENOUGH_POINTS", "You need " + points + " points to redeem this perk.");
        s.update("UPDATE pkv_connections SET balance = balance - ? WHERE business_id = ? AND LOWER(email) = LOWER(?)", points, business, email);
        LocalDateTime now = LocalDateTime.now();
        int days = perk.get("validity_days") == null ? 30 : i(perk.get("validity_days"));
        long id = s.insert("INSERT INTO pkv_vouchers(business_id, email, perk_id, location_id, voucher_code, status, created, expiration_date) "
                + "VALUES (?,?,?,?,?,'UNUSED',?,?)", business, c.get("email"), perk.get("id"), blank(loc) ? c.get("location_id") : loc,
                "V" + business + "-" + Long.toHexString(System.nanoTime()).toUpperCase(), now, now.plusDays(days));
        Map<String, Object> v = s.one("SELECT v.*, p.title, p.points, l.name AS loc_name FROM pkv_vouchers v JOIN pkv_perks p ON p.id = v.perk_id "
                + "LEFT JOIN pkv_locations l ON l.business_id = v.business_id AND l.location_id = v.location_id WHERE v.id = ?", id);
        Map<String, Object> out = entity(connection(business, email));
        out.put("voucher", voucher(v));
        return ok(out);
    }

    private StubServer.Resp refer(int business, StubServer.Req r) {
        String email = r.p("email");
        if (blank(email) || !email.trim().matches(StubServer.EMAIL)) return error(400, "INVALID_EMAIL", "A valid email is required.");
        return ok(map("success", true, "email", email.trim()));
    }

    private Map<String, Object> connection(int business, String email) {
        return s.one("SELECT * FROM pkv_connections WHERE business_id = ? AND LOWER(email) = LOWER(?)", business, email == null ? "" : email.trim());
    }

    private static Map<String, Object> entity(Map<String, Object> c) {
        return map("success", true, "connection", map("email", c.get("email"), "first_name", c.get("first_name"),
                "last_name", c.get("last_name"), "location_id", c.get("location_id"), "balance", c.get("balance"), "status", c.get("status")));
    }

    private static Map<String, Object> voucher(Map<String, Object> v) {
        return map("id", v.get("id"), "voucher_code", v.get("voucher_code"), "status", v.get("status"),
                "created", v.get("created"), "expiration_date", v.get("expiration_date"),
                "perk", map("id", v.get("perk_id"), "title", v.get("title"), "points", v.get("points")),
                "location", map("location_id", v.get("location_id"), "name", v.get("loc_name")));
    }

    private static StubServer.Resp ok(Object body) {
        return new StubServer.Resp(200, "application/json", json(body));
    }

    private static StubServer.Resp error(int status, String code, String message) {
        return new StubServer.Resp(status, "application/json",
                json(map("success", false, "errors", List.of(map("code", code, "message", message)))));
    }

    private static StubServer.Resp challenge(String message) {
        StubServer.Resp r = error(401, "UNAUTHORIZED", message);
        r.headers.put("WWW-Authenticate", "Basic realm=\"perkville\"");
        return r;
    }
}
