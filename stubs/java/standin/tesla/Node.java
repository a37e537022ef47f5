package standin.tesla;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for one ContentDirectory object of a zone (container or item). Its fields come from the
 * data file: keys with a prefix (dc:, upnp:, x:) are DIDL-Lite elements as written; the plain keys
 * are the stand-in's own (id, class, title, children, res, duration, bind, do, target, alert, finds).
 */
final class Node {
    static final Set<String> OWN_KEYS = new HashSet<>(Arrays.asList(
            "id", "class", "title", "children", "res", "duration", "bind", "do", "target", "alert"));

    final String id;
    Node parent;
    final JSONObject p;
    /** null for an item. */
    final List<Node> children;
    /** The container's UpdateID, raised by every change of its rows. */
    int version = 1;

    Node(String id, JSONObject p, boolean container) {
        this.id = id;
        this.p = p;
        this.children = container ? new ArrayList<>() : null;
    }

    /** Builds a subtree from the data file; a child without an id gets "<parent id>/<index>". */
    static Node load(JSONObject j, String defaultId, Node parent, Map<String, Node> index) throws JSONException {
        JSONArray kids = j.optJSONArray("children");
        String id = j.optString("id", defaultId);
        JSONObject p = new JSONObject(j.toString());
        p.remove("children");
        Node n = new Node(id, p, kids != null || j.optString("class").startsWith("object.container"));
        n.parent = parent;
        if (index != null) {
            index.put(id, n);
        }
        for (int i = 0; kids != null && i < kids.length(); i++) {
            n.children.add(load(kids.getJSONObject(i), id + "/" + i, n, index));
        }
        return n;
    }

    /** A copy of the fields under a new id (queue rows, raised alerts, search results keep theirs). */
    Node copy(String newId, Node newParent) {
        try {
            Node n = new Node(newId, new JSONObject(p.toString()), children != null);
            n.parent = newParent;
            return n;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    String cls() {
        return p.optString("class", children != null ? "object.container" : "object.item");
    }

    String title() {
        return p.optString("title");
    }

    boolean isAudio() {
        return children == null && cls().startsWith("object.item.audioItem");
    }

    /** Audio items right below this container, in order. */
    List<Node> tracks() {
        List<Node> list = new ArrayList<>();
        if (children != null) {
            for (Node c : children) {
                if (c.isAudio()) {
                    list.add(c);
                }
            }
        }
        return list;
    }

    /** Tracks, and albums and playlists that hold some: these get a res (and the media context). */
    boolean playable() {
        String cls = cls();
        return isAudio() || p.has("res") || ((cls.startsWith("object.container.album") || cls.startsWith("object.container.playlistContainer"))
                && !tracks().isEmpty());
    }

    long durationMs() {
        return p.optLong("duration", 0) * 1000L;
    }

    /** Every node below this one, depth first. */
    void collect(List<Node> into) {
        if (children != null) {
            for (Node c : children) {
                into.add(c);
                c.collect(into);
            }
        }
    }

    /** Sets a field of this node (used for values changed by UpdateObject). */
    void set(String key, Object value) {
        try {
            p.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
