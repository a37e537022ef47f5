package standin.tesla;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Stand-in helpers for the DIDL-Lite and XML text a zone's native side writes and reads: the
 * DIDL-Lite wrapper with the dc, upnp and x prefixes, escaping, UPnP time values, and reading the
 * metadata arguments the app sends back.
 */
final class Didl {
    static final String OPEN = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
            + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\""
            + " xmlns:x=\"urn:schemas.nuvotechnologies.com\">";
    static final String CLOSE = "</DIDL-Lite>";

    private Didl() {
    }

    static String esc(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&apos;"); break;
                default: b.append(ch);
            }
        }
        return b.toString();
    }

    static void element(StringBuilder b, String name, String text) {
        b.append('<').append(name).append('>').append(esc(text)).append("</").append(name).append('>');
    }

    /** UPnP time "H:MM:SS.mmm". */
    static String time(long ms) {
        long s = ms / 1000;
        return String.format("%d:%02d:%02d.%03d", s / 3600, (s / 60) % 60, s % 60, ms % 1000);
    }

    /** "H:MM:SS" or "H:MM:SS.fff" to milliseconds, -1 when it is not a time. */
    static long parseTime(String t) {
        String[] f = t.trim().split(":");
        if (f.length != 3) {
            return -1;
        }
        try {
            return Long.parseLong(f[0]) * 3600000L + Long.parseLong(f[1]) * 60000L
                    + Math.round(Double.parseDouble(f[2]) * 1000);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Text of the first element of that name in an XML fragment, unescaped; null if absent. */
    static String text(String xml, String name) {
        int start = xml.indexOf("<" + name + ">");
        int end = xml.indexOf("</" + name + ">");
        if (start < 0 || end < start) {
            return null;
        }
        return xml.substring(start + name.length() + 2, end).replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    /**
     * The objects of a DIDL-Lite document as nodes (id, class, title and the other elements by their
     * qualified names; res keeps its URI and duration). Text that is not DIDL-Lite gives an empty list.
     */
    static List<Node> parse(String xml) {
        final List<Node> list = new ArrayList<>();
        if (xml == null || xml.trim().isEmpty()) {
            return list;
        }
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), new DefaultHandler() {
                int depth;
                Node current;
                StringBuilder text = new StringBuilder();

                @Override
                public void startElement(String uri, String local, String q, Attributes a) {
                    depth++;
                    text.setLength(0);
                    if (depth == 2 && ("item".equals(q) || "container".equals(q))) {
                        current = new Node(a.getValue("id") == null ? "" : a.getValue("id"), new JSONObject(), "container".equals(q));
                        if (a.getValue("parentID") != null) {
                            current.set("parentID", a.getValue("parentID"));
                        }
                        list.add(current);
                    } else if (depth == 3 && current != null && "res".equals(q) && a.getValue("duration") != null) {
                        long ms = parseTime(a.getValue("duration"));
                        if (ms >= 0) {
                            current.set("duration", ms / 1000);
                        }
                    }
                }

                @Override
                public void characters(char[] ch, int start, int length) {
                    text.append(ch, start, length);
                }

                @Override
                public void endElement(String uri, String local, String q) {
                    if (depth == 3 && current != null) {
                        String key = "dc:title".equals(q) ? "title" : "upnp:class".equals(q) ? "class" : q;
                        current.set(key, text.toString().trim());
                    }
                    depth--;
                }
            });
        } catch (Exception e) {
            list.clear();
        }
        return list;
    }
}
