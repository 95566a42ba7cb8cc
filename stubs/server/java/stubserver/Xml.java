// Stands in for the XML side of the studio-management SOAP API 0_5: reads SOAP requests and
// writes the SOAP response envelopes of the stub server.
package stubserver;

import java.io.StringReader;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

final class Xml {

    static final String NS = "http://clients.mindbodyonline.com/api/0_5";
    static final DateTimeFormatter DT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    private final StringBuilder sb = new StringBuilder();

    // ---- reading ----

    static Element parse(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }

    static String local(Node n) {
        String l = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
        return l.substring(l.indexOf(':') + 1);
    }

    static List<Element> children(Element e) {
        List<Element> l = new ArrayList<>();
        if (e == null) return l;
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) l.add((Element) n);
        return l;
    }

    /** The element at a path of child names ("Client/ID"), or null. */
    static Element el(Element e, String path) {
        for (String name : path.split("/")) {
            Element found = null;
            for (Element c : children(e)) if (local(c).equals(name)) { found = c; break; }
            if (found == null) return null;
            e = found;
        }
        return e;
    }

    static String text(Element e, String path) {
        Element x = el(e, path);
        if (x == null || "true".equals(x.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil"))) return null;
        return x.getTextContent().trim();
    }

    /** Texts of the children of a list element (<ClassIDs><int>1</int>...): blanks dropped. */
    static List<String> list(Element e, String path) {
        List<String> l = new ArrayList<>();
        for (Element c : children(el(e, path))) {
            String t = c.getTextContent().trim();
            if (!t.isEmpty()) for (String part : t.split(",")) if (!part.trim().isEmpty()) l.add(part.trim());
        }
        return l;
    }

    static List<Element> items(Element e, String path) {
        return children(el(e, path));
    }

    static String type(Element e) {
        String t = e.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "type");
        return t == null ? "" : t.substring(t.indexOf(':') + 1);
    }

    static LocalDateTime dt(String s) {
        if (s == null || s.isEmpty()) return null;
        s = s.trim();
        if (s.length() == 10) return LocalDate.parse(s).atStartOfDay();
        return LocalDateTime.parse(s.length() > 19 ? s.substring(0, 19) : s);
    }

    // ---- writing ----

    Xml o(String tag) {
        sb.append('<').append(tag).append('>');
        return this;
    }

    Xml o(String tag, String xsiType) {
        sb.append('<').append(tag).append(" xsi:type=\"").append(xsiType).append("\">");
        return this;
    }

    Xml c(String tag) {
        sb.append("</").append(tag).append('>');
        return this;
    }

    /** A leaf element; null values are left out. */
    Xml e(String tag, Object v) {
        if (v == null) return this;
        sb.append('<').append(tag).append('>').append(esc(fmt(v))).append("</").append(tag).append('>');
        return this;
    }

    Xml strings(String tag, List<String> values) {
        o(tag);
        for (String v : values) e("string", v);
        return c(tag);
    }

    Xml raw(String s) {
        sb.append(s);
        return this;
    }

    static String fmt(Object v) {
        if (v instanceof LocalDateTime) return ((LocalDateTime) v).format(DT);
        if (v instanceof LocalDate) return ((LocalDate) v).atStartOfDay().format(DT);
        if (v instanceof LocalTime) return LocalDate.of(1, 1, 1).atTime((LocalTime) v).format(DT);
        if (v instanceof BigDecimal) return ((BigDecimal) v).toPlainString();
        if (v instanceof Double) {
            double d = (Double) v;
            return d == Math.rint(d) ? String.valueOf((long) d) : BigDecimal.valueOf(d).toPlainString();
        }
        return v.toString();
    }

    static String esc(String s) {
        StringBuilder b = new StringBuilder();
        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '&': b.append("&amp;"); break;
                default: b.append(ch);
            }
        }
        return b.toString();
    }

    @Override
    public String toString() {
        return sb.toString();
    }
}
