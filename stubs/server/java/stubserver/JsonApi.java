// Stands in for the app maker's JSON server: owner's studios (/api2/all_gym, /api2/check_gym),
// studio info and settings (/api2/gym), promotions, push messages and device registration (/gcm),
// the settings pages (/mobileapp/*.html), pictures (/mobileapp/*.png) and the web store pages (/webstore/payment|logout); /admin/* hooks.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static stubserver.StubServer.blank;
import static stubserver.StubServer.i;

class JsonApi {

    /** The key string GymSettingsFactory passes to decrypt the Perkville username and password. */
    static final String CRYPT_KEY = "YOUR_CRYPT_KEY_HERE";
    static final int MESSAGES_PAGE_SIZE = 10;
    /** The picture served for every /mobileapp/*.png (photos, promotions): one pixel, as ISO-8859-1 text. */
    static final String PNG = new String(Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="), StandardCharsets.ISO_8859_1);

    private final StubServer s;

    JsonApi(StubServer s) {
        this.s = s;
    }

    StubServer.Resp handle(StubServer.Req r) throws Exception {
        String p = r.path;
        String[] seg = p.split("/");
        if (p.startsWith("/api2/all_gym/") || p.startsWith("/api2/check_gym/")) return init(seg[3]);
        if (p.startsWith("/api2/check_user/")) return checkUser(seg[3]);
        if (p.startsWith("/api2/gym/")) return gymInfo(seg[3]);
        if (p.startsWith("/api2/promos/")) return promos(seg[3]);
        if (p.equals("/api2/getAndroidMessages")) return messages(r);
        if (p.equals("/gcm/registerDevice")) return register(r);
        if (p.equals("/gcm/unRegisterDevice")) return unregister(r);
        if (p.equals("/gcm/readMessage")) return readMessage(r);
        if (p.startsWith("/mobileapp/") && p.endsWith(".html")) return page(p.substring(11, p.length() - 5));
        if (p.startsWith("/mobileapp/") && p.endsWith(".png")) return new StubServer.Resp(200, "image/png", PNG);
        if (p.equals("/webstore/payment")) return html("Web store", "<h1>Web store</h1><p>Pick a pricing option and pay on this page.</p>"
                + "<form method=\"post\"><button>Pay</button></form>");
        if (p.equals("/webstore/logout")) return html("Signed out", "<h1>Signed out</h1><p>You are signed out of the web store.</p>");
        // Admin hooks for runs of the server alone (tests call the StubServer methods).
        if (p.equals("/admin/pushMessage")) return ok(s.addPushMessage(i(r.p("gym_id")), r.p("device_id"), r.p("title"), r.p("message")));
        if (p.equals("/admin/creditPoints")) return ok(s.creditPoints(i(r.p("business_id")), r.p("email"), i(r.p("points"))));
        if (p.equals("/admin/reset")) {
            s.reset();
            return ok(true);
        }
        return null;
    }

    // ---- init and gym info ----

    private StubServer.Resp init(String ownerId) {
        Map<String, Object> owner = s.one("SELECT * FROM owners WHERE CAST(id AS VARCHAR) = ?", ownerId);
        if (owner == null) return error("Unknown owner " + ownerId);
        Map<String, Object> res = new LinkedHashMap<>();
        List<Object> gyms = new ArrayList<>();
        if (!StubServer.b(owner.get("enabled"))) {
            res.put("status", "API_USER_DISABLED");
        } else {
            List<Map<String, Object>> rows = s.q("SELECT * FROM gyms WHERE owner_id = ? AND enabled ORDER BY id", owner.get("id"));
            for (Map<String, Object> g : rows) gyms.add(gym(g));
            res.put("status", rows.isEmpty() ? "NO_GYMS_AVAILABLE" : rows.size() == 1 ? "HAS_EXACTLY_A_GYM" : "HAS_MANY_GYMS");
            if (rows.size() == 1) res.put("contact", contact(rows.get(0)));
        }
        res.put("gyms", gyms);
        return ok(res);
    }

    private StubServer.Resp checkUser(String ownerId) {
        Map<String, Object> owner = s.one("SELECT * FROM owners WHERE CAST(id AS VARCHAR) = ?", ownerId);
        if (owner == null) return error("Unknown owner " + ownerId);
        return ok(map("owner_id", owner.get("id"), "enabled", StubServer.b(owner.get("enabled")) ? 1 : 0));
    }

    private static Map<String, Object> gym(Map<String, Object> g) {
        return map("id", g.get("id"), "studio", g.get("studio"), "country", g.get("country"), "state", g.get("state"),
                "location_id", g.get("location_id"), "studio_id", g.get("studio_id"), "site_id", g.get("site_id"),
                "web_payments", g.get("web_payments"));
    }

    private Map<String, Object> contact(Map<String, Object> g) {
        Map<String, Object> site = s.one("SELECT * FROM sites WHERE id = ?", g.get("site_id"));
        Map<String, Object> c = map("gym_id", g.get("id"), "siteid", g.get("site_id"), "locationid", g.get("location_id"),
                "source_name", site.get("source_name"), "source_password", site.get("source_password"));
        for (String k : new String[]{"title", "address", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday",
                "sunday", "comments", "phone", "email", "website", "latitude", "longitude"}) c.put(k, g.get(k));
        List<Object> links = new ArrayList<>();
        for (Map<String, Object> l : s.q("SELECT url, label FROM gym_links WHERE gym_id = ? ORDER BY pos", g.get("id"))) links.add(l);
        c.put("extra_links", links);
        return c;
    }

    private StubServer.Resp gymInfo(String gymId) throws Exception {
        Map<String, Object> g = s.one("SELECT * FROM gyms WHERE CAST(id AS VARCHAR) = ?", gymId);
        if (g == null) return error("Unknown gym " + gymId);
        Map<String, Object> settings = new LinkedHashMap<>(s.one("SELECT * FROM gym_settings WHERE gym_id = ?", g.get("id")));
        settings.remove("gym_id");
        for (String k : new String[]{"perkville_username", "perkville_password"}) {
            Object v = settings.get(k);
            if (v != null) settings.put(k, encrypt(v.toString(), CRYPT_KEY));
        }
        return ok(map("gym_id", g.get("id"), "contact", contact(g), "settings", settings));
    }

    private StubServer.Resp promos(String gymId) {
        List<Object> l = new ArrayList<>(s.q("SELECT id, title, description, image_url, url, start_date, end_date FROM promotions "
                + "WHERE CAST(gym_id AS VARCHAR) = ? AND start_date <= CURRENT_DATE AND end_date >= CURRENT_DATE ORDER BY id", gymId));
        return ok(l);
    }

    // ---- push ----

    private StubServer.Resp messages(StubServer.Req r) {
        String device = r.p("device_id"), gym = r.p("gym_id");
        if (blank(gym) && !blank(device)) {
            Object g = s.scalar("SELECT gym_id FROM devices WHERE device_id = ?", device);
            gym = g == null ? null : g.toString();
        }
        if (blank(gym)) return error("gym_id is required");
        int page = blank(r.p("page")) ? 0 : i(r.p("page"));
        String where = " FROM push_messages m WHERE CAST(m.gym_id AS VARCHAR) = ? AND (m.device_id IS NULL OR m.device_id = ?)";
        int total = i(s.scalar("SELECT COUNT(*)" + where, gym, device));
        List<Object> msgs = new ArrayList<>();
        for (Map<String, Object> m : s.q("SELECT m.id, m.title, m.message, m.created AS date, "
                + "CASE WHEN EXISTS (SELECT 1 FROM message_reads x WHERE x.message_id = m.id AND x.device_id = ?) THEN 1 ELSE 0 END AS read"
                + where + " ORDER BY m.created DESC, m.id DESC OFFSET ? ROWS FETCH NEXT ? ROWS ONLY", device, gym, device, page * MESSAGES_PAGE_SIZE, MESSAGES_PAGE_SIZE)) {
            msgs.add(m);
        }
        return ok(map("total", total, "page", page, "messages", msgs));
    }

    private StubServer.Resp register(StubServer.Req r) {
        String device = r.p("device_id");
        if (blank(device)) return error("device_id is required");
        Integer gym = blank(r.p("gym_id")) ? null : i(r.p("gym_id"));
        Integer owner = blank(r.p("owner_id")) ? null : i(r.p("owner_id"));
        s.update("MERGE INTO devices KEY(device_id) VALUES (?,?,?,?,?,TRUE,?)", device, r.p("client_id"), gym, owner,
                blank(r.p("platform")) ? "android" : r.p("platform"), LocalDateTime.now());
        return ok(map("device_id", device, "gym_id", gym, "client_id", r.p("client_id"), "active", 1));
    }

    private StubServer.Resp unregister(StubServer.Req r) {
        String device = r.p("device_id");
        if (blank(device)) return error("device_id is required");
        if (s.update("UPDATE devices SET active = FALSE WHERE device_id = ?", device) == 0) return error("Unknown device " + device);
        return ok(map("device_id", device, "active", 0));
    }

    private StubServer.Resp readMessage(StubServer.Req r) {
        String device = r.p("device_id"), id = r.p("message_id");
        if (blank(device) || blank(id)) return error("device_id and message_id are required");
        if (s.scalar("SELECT id FROM push_messages WHERE CAST(id AS VARCHAR) = ?", id) == null) return error("Unknown message " + id);
        s.update("MERGE INTO message_reads KEY(device_id, message_id) VALUES (?,?,?)", device, i(id), LocalDateTime.now());
        return ok(map("message_id", i(id), "read", 1));
    }

    // ---- pages ----

    private StubServer.Resp page(String name) {
        switch (name) {
            case "tos": return html("Terms of service", "<h1>Terms of service</h1><p>Use of this app is subject to the studio's terms.</p>");
            case "faq": return html("FAQ", "<h1>Frequently asked questions</h1><p><b>How do I book?</b> Open Classes and tap a class.</p>");
            case "privacy": return html("Privacy", "<h1>Privacy policy</h1><p>Your data is used only to run your bookings.</p>");
            default: return null;
        }
    }

    private static StubServer.Resp html(String title, String body) {
        return new StubServer.Resp(200, "text/html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head><body>" + body + "</body></html>");
    }

    // ---- JSON and crypto helpers ----

    static StubServer.Resp ok(Object result) {
        return new StubServer.Resp(200, "application/json", json(map("result", result)));
    }

    static StubServer.Resp error(String message) {
        return new StubServer.Resp(400, "application/json", json(map("message", message)));
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
        return m;
    }

    static String json(Object o) {
        StringBuilder sb = new StringBuilder();
        write(sb, o);
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    private static void write(StringBuilder sb, Object o) {
        if (o == null) {
            sb.append("null");
        } else if (o instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet()) {
                if (!first) sb.append(',');
                first = false;
                write(sb, e.getKey());
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (o instanceof List) {
            sb.append('[');
            for (int k = 0; k < ((List<Object>) o).size(); k++) {
                if (k > 0) sb.append(',');
                write(sb, ((List<Object>) o).get(k));
            }
            sb.append(']');
        } else if (o instanceof Boolean) {
            sb.append(o);
        } else if (o instanceof Number) {
            double v = ((Number) o).doubleValue();
            sb.append(v == Math.rint(v) && Math.abs(v) < 1e15 && !(o instanceof Double && o.toString().contains("."))
                    ? String.valueOf((long) v) : o.toString());
        } else if (o instanceof LocalDateTime) {
            write(sb, ((LocalDateTime) o).format(Xml.DT));
        } else if (o instanceof LocalDate) {
            write(sb, o.toString());
        } else {
            String str = o.toString();
            sb.append('"');
            for (char c : str.toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c == '\n') sb.append("\\n");
                else if (c == '\r') sb.append("\\r");
                else if (c == '\t') sb.append("\\t");
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
    }

    /** AES/CBC/PKCS5Padding, key = first 16 bytes of SHA-256(key), random IV prepended, Base64. */
    static String encrypt(String plain, String key) throws Exception {
        byte[] k = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, 0, 16, "AES"), new IvParameterSpec(iv));
        byte[] enc = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[16 + enc.length];
        System.arraycopy(iv, 0, out, 0, 16);
        System.arraycopy(enc, 0, out, 16, enc.length);
        return Base64.getEncoder().encodeToString(out);
    }
}
