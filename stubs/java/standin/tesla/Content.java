package standin.tesla;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for a zone's ContentDirectory as the app uses it: the tree of standin/tesla/home.json
 * (music services, settings, alerts, queue, forms, contexts) plus the rows computed from state
 * (system members, device icons, searches, the phone's media server), answered as DIDL-Lite and
 * paged; action items, searches, value updates and queue edits change that state and raise the
 * content events that subscription queues hand out.
 */
final class Content {
    static final String ROOT = "0";
    static final String SERVICES = "/nuvo/musicAddService";
    static final String NOW_PLAYING = "/nuvo/nowPlaying";
    static final String UP_NEXT = "/nuvo/upNext";
    static final String ALERTS = "/nuvo/alerts";
    static final String MEMBERS = "systemMembers:/upnpLocations";
    static final String ICONS = "/nuvo/deviceIcons";
    static final String MEDIA_CONTEXT = "/nuvo/context/media";
    static final String UP_NEXT_CONTEXT = "/nuvo/context/upNext";
    static final String DMS = "dms:";
    static final String ITEM_URI = "x-nuvo-item:";
    /** Elements that hold an object of their own (id, title, class) rather than text. */
    private static final Set<String> NESTED = new HashSet<>(Arrays.asList(
            "x:x_nuvo_context", "x:x_nuvo_accept", "x:x_nuvo_cancel", "x:x_nuvo_search"));
    /** How long X_NUVO_ReadSubscribeQueue waits for an event before answering with none. */
    private static final long READ_WAIT_MS = 5000;

    /** One X_NUVO_CreateSubscribeQueue queue: the paths browsed through it and its unread events. */
    static final class Queue {
        final Set<String> paths = new HashSet<>();
        final List<JSONObject> pending = new ArrayList<>();
        boolean closed;
    }

    final ZonePlayer zone;
    final Map<String, Node> index = new HashMap<>();
    private final Map<String, Queue> queues = new ConcurrentHashMap<>();
    private int seq;
    /** Events raised by the action being run, answered in its Events argument. */
    private JSONArray raised = new JSONArray();

    Content(ZonePlayer zone) {
        this.zone = zone;
        load();
    }

    /** (Re)builds the tree from the data file; subscription queues stay. */
    void load() {
        index.clear();
        try {
            // "{MemberID}" in the data stands for this zone's member id (entries about the zone itself)
            JSONArray top = new JSONArray(zone.home.data.getJSONArray("content").toString().replace("{MemberID}", zone.memberId()));
            for (int i = 0; i < top.length(); i++) {
                Node.load(top.getJSONObject(i), "/" + i, null, index);
            }
            index.put(ROOT, new Node(ROOT, new JSONObject().put("title", "Music").put("class", "object.container"), true));
            index.put(MEMBERS, new Node(MEMBERS, new JSONObject().put("title", "System members").put("class", "object.container"), true));
            Node icons = index.get(ICONS);
            JSONArray list = zone.home.icons;
            for (int i = 0; icons != null && i < list.length(); i++) {
                String name = list.getJSONObject(i).keys().next();
                String icon = list.getJSONObject(i).getString(name);
                JSONObject p = new JSONObject().put("title", name).put("class", "object.item").put("upnp:icon", icon)
                        .put("x:x_nuvo_value", new JSONObject().put("string_", icon).put("type", "string_"));
                Node n = new Node(ICONS + "/" + i, p, false);
                n.parent = icons;
                icons.children.add(n);
                index.put(n.id, n);
            }
            // nested accept/cancel/search/context objects are addressable too (actions, searches)
            for (Node n : new ArrayList<>(index.values())) {
                for (String key : NESTED) {
                    JSONObject o = n.p.optJSONObject(key);
                    if (o != null && o.has("id") && !index.containsKey(o.getString("id"))) {
                        Node.load(o, o.getString("id"), n, index);
                    }
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException("stand-in content data", e);
        }
    }

    Node resolve(String id) throws UpnpError {
        Node n = index.get(id);
        if (n == null && zone.home.searches.containsKey(id)) {
            try {
                n = new Node(id, new JSONObject().put("title", zone.home.searches.get(id)[1]).put("class", "object.container"), true);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        if (n == null && id.startsWith(DMS)) {
            n = zone.home.cp.phone.metadata(id.substring(DMS.length()));
        }
        if (n == null) {
            throw UpnpError.noSuchObject(id);
        }
        return n;
    }

    /** The rows of a container: stored ones, or computed for the dynamic containers. */
    List<Node> children(Node n, JSONObject args) throws UpnpError {
        List<Node> rows = rows(n, args);
        for (Node r : rows) {
            if (r.parent == null && !r.p.has("parentID")) {
                r.parent = n;
            }
        }
        return rows;
    }

    private List<Node> rows(Node n, JSONObject args) throws UpnpError {
        try {
            if (ROOT.equals(n.id) || SERVICES.equals(n.id)) {
                List<Node> list = new ArrayList<>(index.get(SERVICES).children);
                JSONObject dms = args.optJSONObject("dms");
                if (dms != null && zone.home.cp.phone.enabled) {
                    list.add(new Node(DMS + "0", new JSONObject().put("title", dms.optString("title"))
                            .put("class", "object.container").put("x:x_nuvo_itemId", "dms").put("upnp:icon", "skin:iconDms"), true));
                }
                return list;
            }
            if (MEMBERS.equals(n.id)) {
                List<Node> list = new ArrayList<>();
                String system = zone.var(Device.ZONE_SERVICE, "SystemID");
                for (ZonePlayer z : zone.home.zones) {
                    if (!system.isEmpty() && system.equals(z.var(Device.ZONE_SERVICE, "SystemID"))) {
                        String member = z.var(Device.ZONE_SERVICE, "MemberID");
                        list.add(new Node(MEMBERS + "/" + member, new JSONObject().put("title", z.var(Device.ZONE_SERVICE, "Title"))
                                .put("class", "object.item").put("x:x_nuvo_itemId", member)
                                .put("x:x_nuvo_value", new JSONObject().put("type", "string_").put("string_", z.location())), false));
                    }
                }
                return list;
            }
            if (zone.home.searches.containsKey(n.id)) {
                return search(zone.home.searches.get(n.id)[0], zone.home.searches.get(n.id)[1], zone.home.searches.get(n.id)[2]);
            }
            if (n.id.startsWith(DMS)) {
                return zone.home.cp.phone.children(n.id.substring(DMS.length()), 0, 0, new int[1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return n.children == null ? Collections.<Node>emptyList() : new ArrayList<>(n.children);
    }

    // ---------------------------------------------------------------- DIDL-Lite

    String didl(List<Node> nodes) {
        StringBuilder b = new StringBuilder(Didl.OPEN);
        for (Node n : nodes) {
            write(b, n);
        }
        return b.append(Didl.CLOSE).toString();
    }

    String didl(Node n) {
        return didl(Collections.singletonList(n));
    }

    /** The URI a zone plays an object by: its own res (phone media), else one naming the object. */
    String resUri(Node n) {
        return n.p.has("res") ? n.p.optString("res") : ITEM_URI + n.id;
    }

    private void write(StringBuilder b, Node n) {
        String tag = n.children != null ? "container" : "item";
        b.append('<').append(tag).append(" id=\"").append(Didl.esc(n.id)).append("\" parentID=\"")
                .append(Didl.esc(n.parent != null ? n.parent.id : n.p.optString("parentID", "-1")))
                .append("\" restricted=\"").append(editable(n) ? '0' : '1').append('"');
        if (n.children != null) {
            b.append(" childCount=\"").append(n.p.has("childCount") ? n.p.optString("childCount") : String.valueOf(n.children.size())).append('"');
        }
        b.append('>');
        Didl.element(b, "dc:title", n.title());
        Didl.element(b, "upnp:class", n.cls());
        for (Iterator<String> it = n.p.keys(); it.hasNext(); ) {
            String key = it.next();
            if (key.indexOf(':') > 0 && !"parentID".equals(key)) {
                Object v = n.p.opt(key);
                if (NESTED.contains(key) && v instanceof JSONObject) {
                    JSONObject o = (JSONObject) v;
                    b.append('<').append(key).append(" id=\"").append(Didl.esc(o.optString("id"))).append("\">");
                    Didl.element(b, "dc:title", o.optString("title"));
                    Didl.element(b, "upnp:class", o.optString("class", "object.item.x_nuvo_actionItem"));
                    b.append("</").append(key).append('>');
                } else {
                    Didl.element(b, key, String.valueOf(v));
                }
            }
        }
        if (n.p.has("bind")) {
            try {
                Didl.element(b, "x:x_nuvo_value", new JSONObject().put("string_", zone.var(Device.ZONE_SERVICE, n.p.optString("bind")))
                        .put("type", "string_").toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        // an Up Next row has the options of a queued row, other tracks those of the media
        Node context = index.get(n.parent != null && UP_NEXT.equals(n.parent.id) ? UP_NEXT_CONTEXT : MEDIA_CONTEXT);
        if (context != null && !n.p.has("x:x_nuvo_context") && (n.isAudio() || (n.children != null && n.playable()))) {
            b.append("<x:x_nuvo_context id=\"").append(Didl.esc(context.id)).append("\">");
            Didl.element(b, "dc:title", n.title());
            Didl.element(b, "upnp:class", context.cls());
            b.append("</x:x_nuvo_context>");
        }
        if (n.playable()) {
            b.append("<res protocolInfo=\"").append(Didl.esc(n.p.optString("protocolInfo", "x-nuvo-item:*:audio/mpeg:*"))).append('"');
            if (n.durationMs() > 0) {
                b.append(" duration=\"").append(Didl.time(n.durationMs())).append('"');
            }
            b.append('>').append(Didl.esc(resUri(n))).append("</res>");
        }
        b.append("</").append(tag).append('>');
    }

    // ---------------------------------------------------------------- content events

    private void emit(JSONObject event) {
        raised.put(event);
        String path = event.optString("path");
        for (Queue q : queues.values()) {
            synchronized (q) {
                if (q.paths.contains(path)) {
                    q.pending.add(event);
                    q.notifyAll();
                }
            }
        }
    }

    /** A row event on a container ("add", "remove", "update" at the given indexes); raises its UpdateID. */
    void rows(Node c, String type, int... indexes) {
        try {
            JSONArray rows = new JSONArray();
            for (int i : indexes) {
                rows.put(new JSONObject().put("index", i).put("type", type));
            }
            int old = c.version++;
            emit(new JSONObject().put("path", c.id).put("rowsType", "update").put("rowsVersion", String.valueOf(c.version))
                    .put("rowsOldVersion", String.valueOf(old)).put("rowsEvents", rows));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** All rows of a container replaced. */
    void reset(Node c) {
        try {
            int old = c.version++;
            emit(new JSONObject().put("path", c.id).put("rowsType", "reset").put("rowsVersion", String.valueOf(c.version))
                    .put("rowsOldVersion", String.valueOf(old)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An object's own fields changed: an item event, and an update of its row in the parent. */
    void itemChanged(Node n) {
        try {
            emit(new JSONObject().put("path", n.id).put("itemType", "update"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        if (n.parent != null && n.parent.children.contains(n)) {
            rows(n.parent, "update", n.parent.children.indexOf(n));
        }
    }

    /** Starts collecting the events of one action; the answer is taken with events(). */
    void begin() {
        raised = new JSONArray();
    }

    String events() {
        return raised.toString();
    }

    // ---------------------------------------------------------------- actions

    void browse(Call c) throws UpnpError {
        String id = c.need("ObjectID");
        String flag = c.opt("BrowseFlag");
        int start = c.optInt("StartingIndex", 0);
        int count = c.optInt("RequestedCount", 0);
        if (start < 0 || count < 0) {
            throw UpnpError.invalidArgs("StartingIndex/RequestedCount");
        }
        JSONObject args;
        try {
            args = c.opt("Arguments").isEmpty() ? new JSONObject() : new JSONObject(c.opt("Arguments"));
        } catch (JSONException e) {
            throw UpnpError.invalidArgs("Arguments");
        }
        Node n = resolve(id);
        if ((DMS + "0").equals(n.id) && args.optJSONObject("dms") != null) {
            n.set("title", args.optJSONObject("dms").optString("title"));
        }
        List<Node> page;
        int total;
        if ("BrowseMetadata".equals(flag)) {
            page = Collections.singletonList(n);
            total = 1;
        } else if ("BrowseDirectChildren".equals(flag)) {
            if (n.id.startsWith(DMS) && n.children != null) {
                int[] found = new int[1];
                page = zone.home.cp.phone.children(n.id.substring(DMS.length()), start, count, found);
                total = found[0];
            } else {
                List<Node> all = children(n, args);
                total = all.size();
                int end = count == 0 ? total : Math.min(total, start + count);
                page = start < end ? all.subList(start, end) : Collections.<Node>emptyList();
            }
        } else {
            throw UpnpError.invalidArgs("BrowseFlag");
        }
        Queue q = queues.get(c.opt("SubscribeQueueID"));
        if (q != null) {
            synchronized (q) {
                q.paths.add(id);
            }
        }
        c.put("Result", didl(page));
        c.put("NumberReturned", page.size());
        c.put("TotalMatches", total);
        c.put("UpdateID", n.version);
        c.put("ContainerProperties", didl(n));
        c.put("ResultEncrypted", 0);
    }

    void getQueryId(Call c) throws UpnpError {
        Node n = resolve(c.need("ObjectID"));
        String query = c.need("Query").trim();
        if (query.isEmpty()) {
            throw UpnpError.invalidArgs("Query");
        }
        // a search mode (a child of an x:x_nuvo_search element) searches its target for what it
        // finds; a search element itself searches the container that carries it
        Node scope = n.p.has("target") ? resolve(n.p.optString("target"))
                : n.parent != null && n.parent.children != null && !n.parent.children.contains(n) ? n.parent : n;
        if (scope.children == null) {
            throw new UpnpError(710, "No such container: " + scope.id);
        }
        String id = "search:" + (zone.home.searches.size() + 1);
        zone.home.searches.put(id, new String[] {scope.id, query, n.p.optString("finds")});
        c.put("ResultID", id);
    }

    private List<Node> search(String scopeId, String query, String finds) {
        List<Node> all = new ArrayList<>();
        List<Node> found = new ArrayList<>();
        Node scope = index.get(scopeId);
        if (scope != null) {
            scope.collect(all);
        }
        String q = query.toLowerCase(Locale.ROOT);
        for (Node n : all) {
            String text = (n.title() + "\n" + n.p.optString("dc:creator") + "\n" + n.p.optString("upnp:album")).toLowerCase(Locale.ROOT);
            if ((n.isAudio() || (n.children != null && n.playable())) && n.cls().startsWith(finds) && text.contains(q)) {
                found.add(n);
            }
        }
        return found;
    }

    /** What UpdateObject accepts, marked restricted="0": an object with a typed value or a bound variable. */
    private static boolean editable(Node n) {
        return n.p.optJSONObject("x:x_nuvo_value") != null || !n.p.optString("bind").isEmpty();
    }

    void updateObject(Call c) throws UpnpError {
        String id = c.need("ObjectID");
        Node n = index.get(id);
        if (n == null) {
            throw UpnpError.noSuchObject(id);
        }
        JSONObject current = n.p.optJSONObject("x:x_nuvo_value");
        String bind = n.p.optString("bind");
        if (current == null && bind.isEmpty()) {
            throw new UpnpError(711, "Restricted object: " + id);
        }
        String text = Didl.text(c.need("NewTagValue"), "x:x_nuvo_value");
        String type = bind.isEmpty() ? current.optString("type") : "string_";
        JSONObject value;
        try {
            value = new JSONObject(text == null ? "" : text);
        } catch (JSONException e) {
            throw new UpnpError(703, "Invalid NewTagValue");
        }
        if (!type.equals(value.optString("type")) || !value.has(type)) {
            throw new UpnpError(703, "Invalid NewTagValue: expecting " + type);
        }
        if (bind.isEmpty()) {
            n.set("x:x_nuvo_value", value);
        } else {
            zone.publish(Device.ZONE_SERVICE, bind, value.opt(type).toString());
        }
        itemChanged(n);
    }

    void action(Call c, boolean withContext) throws UpnpError {
        String id = c.need("ObjectID");
        Node n = resolve(id);
        String what = n.p.optString("do");
        String result = "";
        // play, queue and rating actions are for the group the GroupID names, played by its master
        ZonePlayer player = withContext ? groupMaster(c.opt("GroupID")) : zone;
        Content on = player.content;
        begin();
        on.raised = raised;
        switch (what) {
            case "playNow":
                Node subject = subject(c, n, withContext, player);
                player.play(tracksOf(subject), 0, resUri(subject));
                break;
            case "playNext":
                on.insert(on.index.get(UP_NEXT), tracksOf(subject(c, n, withContext, player)), 0);
                break;
            case "addToQueue":
                on.insert(on.index.get(UP_NEXT), tracksOf(subject(c, n, withContext, player)), -1);
                break;
            case "clearQueue":
                on.clear(on.index.get(UP_NEXT));
                break;
            case "remove":
                remove(index.get(UP_NEXT), upNextRow(c));
                break;
            case "like":
            case "dislike":
                player.rate("like".equals(what));
                break;
            case "alert":
                raiseAlert(n.p.optJSONObject("alert"));
                break;
            case "dismiss":
                dismiss(n);
                break;
            case "open":
                result = didl(resolve(n.p.optString("target")));
                break;
            case "wirelessJoin":
                wirelessJoin(n);
                break;
            case "restoreDefaults":
                zone.restoreDefaults();
                break;
            case "update":
                Firmware.downloadSystem(zone);
                break;
            default:
                throw new UpnpError(720, "Cannot process the request: " + id + " is not an action");
        }
        c.put("Result", result);
        c.put("ResultID", "");
        c.put("Events", events());
    }

    /** The zone that masters the group a GroupID names; this zone for none. */
    private ZonePlayer groupMaster(String groupId) {
        for (ZonePlayer z : zone.home.zones) {
            if (!groupId.isEmpty() && groupId.equals(zone.home.groupId(z, "MasterGroup"))) {
                return z;
            }
        }
        return zone;
    }

    /** What a context action applies to: its target, else the object the context menu is for. */
    private Node subject(Call c, Node action, boolean withContext, ZonePlayer player) throws UpnpError {
        if (action.p.has("target")) {
            return resolve(action.p.optString("target"));
        }
        List<Node> meta = withContext ? Didl.parse(c.opt("ContextMetaData")) : Collections.<Node>emptyList();
        Node subject = meta.isEmpty() ? null : fromMetadata(meta.get(0));
        // the player's context (X_NUVO_Context) is about the track being played
        if (subject == null || MEDIA_CONTEXT.equals(subject.id)) {
            subject = player.currentTrack();
        }
        if (subject == null) {
            throw UpnpError.invalidArgs("ContextMetaData");
        }
        return subject;
    }

    /** The index of the Up Next row a context action is for, named by its ContextMetaData. */
    private int upNextRow(Call c) throws UpnpError {
        List<Node> meta = Didl.parse(c.opt("ContextMetaData"));
        List<Node> rows = index.get(UP_NEXT).children;
        for (int i = 0; i < rows.size() && !meta.isEmpty(); i++) {
            if (rows.get(i).id.equals(meta.get(0).id)) {
                return i;
            }
        }
        throw UpnpError.invalidArgs("ContextMetaData");
    }

    /** An object named in metadata sent back by the app: our own node, or the phone's object as sent. */
    Node fromMetadata(Node meta) throws UpnpError {
        Node n = index.get(meta.id);
        if (n != null) {
            return n;
        }
        if (meta.id.startsWith(DMS)) {
            return meta;
        }
        throw UpnpError.noSuchObject(meta.id);
    }

    /** The tracks an object stands for: itself, or the audio items of a container. */
    List<Node> tracksOf(Node n) throws UpnpError {
        List<Node> list = n.children == null ? Collections.singletonList(n)
                : n.id.startsWith(DMS) ? zone.home.cp.phone.children(n.id.substring(DMS.length()), 0, 0, new int[1]) : n.tracks();
        List<Node> tracks = new ArrayList<>();
        for (Node t : list) {
            if (t.isAudio()) {
                tracks.add(t);
            }
        }
        if (tracks.isEmpty()) {
            throw new UpnpError(714, "No such source resource: " + n.id);
        }
        return tracks;
    }

    /** A queue row for a track; it keeps the track's fields and the URI it is played by. */
    Node row(Node track, Node list) {
        Node r = track.copy(list.id + "/" + (++seq), list);
        r.set("res", resUri(track));
        return r;
    }

    /** Inserts tracks into a list container at index (-1 or past the end: appended). */
    void insert(Node list, List<Node> tracks, int at) {
        int pos = at < 0 || at > list.children.size() ? list.children.size() : at;
        int[] idx = new int[tracks.size()];
        for (int i = 0; i < tracks.size(); i++) {
            list.children.add(pos + i, row(tracks.get(i), list));
            idx[i] = pos + i;
        }
        if (NOW_PLAYING.equals(list.id)) {
            zone.inserted(pos, tracks.size());
        }
        rows(list, "add", idx);
        zone.publishTransport();
    }

    void replace(Node list, List<Node> tracks) {
        list.children.clear();
        for (Node t : tracks) {
            list.children.add(row(t, list));
        }
        reset(list);
    }

    void clear(Node list) {
        list.children.clear();
        reset(list);
        if (NOW_PLAYING.equals(list.id)) {
            zone.cleared();
        }
        zone.publishTransport();
    }

    /** One of the two editable lists, else the UPnP error for the container. */
    private Node editable(String id) throws UpnpError {
        if (NOW_PLAYING.equals(id) || UP_NEXT.equals(id)) {
            return index.get(id);
        }
        if (index.containsKey(id)) {
            throw new UpnpError(713, "Restricted parent object: " + id);
        }
        throw new UpnpError(710, "No such container: " + id);
    }

    private int rowIndex(Node list, Call c, String name) throws UpnpError {
        int i = c.needInt(name);
        if (i < 0 || i >= list.children.size()) {
            throw UpnpError.invalidArgs(name);
        }
        return i;
    }

    void addChild(Call c) throws UpnpError {
        Node list = editable(c.need("ContainerID"));
        String meta = c.need("MetaData").trim();
        List<Node> objects = meta.startsWith("<") ? Didl.parse(meta) : new ArrayList<>();
        if (!meta.startsWith("<")) {
            objects.add(resolve(meta));
        }
        if (objects.isEmpty()) {
            throw UpnpError.invalidArgs("MetaData");
        }
        List<Node> tracks = new ArrayList<>();
        for (Node o : objects) {
            tracks.addAll(tracksOf(fromMetadata(o)));
        }
        begin();
        insert(list, tracks, c.optInt("TargetIndex", -1));
        c.put("Events", events());
    }

    void removeChild(Call c) throws UpnpError {
        Node list = editable(c.need("ContainerID"));
        int i = rowIndex(list, c, "Index");
        begin();
        remove(list, i);
        c.put("Events", events());
    }

    private void remove(Node list, int i) {
        list.children.remove(i);
        if (NOW_PLAYING.equals(list.id)) {
            zone.removed(i);
        }
        rows(list, "remove", i);
        zone.publishTransport();
    }

    void moveChild(Call c) throws UpnpError {
        Node list = editable(c.need("ContainerID"));
        int from = rowIndex(list, c, "Index");
        int to = c.needInt("TargetIndex");
        if (to < 0 || to >= list.children.size()) {
            throw UpnpError.invalidArgs("TargetIndex");
        }
        begin();
        list.children.add(to, list.children.remove(from));
        if (NOW_PLAYING.equals(list.id)) {
            zone.moved(from, to);
        }
        try {
            JSONArray r = new JSONArray().put(new JSONObject().put("index", from).put("type", "remove"))
                    .put(new JSONObject().put("index", to).put("type", "add"));
            int old = list.version++;
            emit(new JSONObject().put("path", list.id).put("rowsType", "update").put("rowsVersion", String.valueOf(list.version))
                    .put("rowsOldVersion", String.valueOf(old)).put("rowsEvents", r));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        zone.publishTransport();
        c.put("Events", events());
    }

    void clearChildren(Call c) throws UpnpError {
        Node list = editable(c.need("ContainerID"));
        begin();
        clear(list);
        c.put("Events", events());
    }

    // ---------------------------------------------------------------- subscription queues

    void createQueue(Call c) {
        String id = zone.udn + "/queue-" + (++seq);
        queues.put(id, new Queue());
        c.put("QueueID", id);
    }

    /** Waits (without the home lock) until the queue has events or READ_WAIT_MS passed. */
    void readQueue(Call c) throws UpnpError {
        Queue q = queues.get(c.need("QueueID"));
        if (q == null) {
            throw new UpnpError(720, "Cannot process the request: no such queue");
        }
        JSONArray events = new JSONArray();
        synchronized (q) {
            long until = System.currentTimeMillis() + READ_WAIT_MS;
            while (q.pending.isEmpty() && !q.closed && System.currentTimeMillis() < until) {
                try {
                    q.wait(Math.max(1, until - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    break;
                }
            }
            for (JSONObject e : q.pending) {
                events.put(e);
            }
            q.pending.clear();
        }
        c.put("Events", events.toString());
    }

    void unsubscribe(Call c) throws UpnpError {
        Queue q = queues.get(c.need("QueueID"));
        if (q == null) {
            throw new UpnpError(720, "Cannot process the request: no such queue");
        }
        synchronized (q) {
            q.paths.remove(c.need("ObjectID"));
        }
    }

    /** Ends every waiting read (the control point is going away). */
    void close() {
        for (Queue q : queues.values()) {
            synchronized (q) {
                q.closed = true;
                q.notifyAll();
            }
        }
    }

    // ---------------------------------------------------------------- alerts, forms

    /** Adds an alert built from a template; "{Variable}" in its texts is the zone's ZoneService value. */
    private void raiseAlert(JSONObject template) throws UpnpError {
        if (template == null) {
            throw new UpnpError(720, "Cannot process the request: no alert");
        }
        String text = template.toString();
        for (String v : new String[] {"Title", "FirmwareVersion", "Model", "SystemID"}) {
            text = text.replace("{" + v + "}", zone.var(Device.ZONE_SERVICE, v));
        }
        Node alerts = index.get(ALERTS);
        try {
            JSONObject j = new JSONObject(text);
            if (!j.has("class")) {
                j.put("class", "object.container.x_nuvo_alertContainer");
            }
            alerts.children.add(Node.load(j, ALERTS + "/" + (++seq), alerts, index));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        rows(alerts, "add", alerts.children.size() - 1);
    }

    /** Removes the alert the action belongs to. */
    private void dismiss(Node action) throws UpnpError {
        Node alerts = index.get(ALERTS);
        Node alert = action.parent;
        int i = alert == null ? -1 : alerts.children.indexOf(alert);
        if (i < 0) {
            throw UpnpError.noSuchObject(action.id);
        }
        alerts.children.remove(i);
        List<Node> gone = new ArrayList<>();
        alert.collect(gone);
        gone.add(alert);
        for (Node g : gone) {
            index.remove(g.id);
        }
        rows(alerts, "remove", i);
    }

    /**
     * The form's accept action: joins the network named by the form's "ssid" row and puts the reply
     * in the first row of the form's "result" container, which the app polls.
     */
    private void wirelessJoin(Node accept) throws UpnpError {
        Node form = accept.parent;
        Node ssid = index.get(form.id + "/ssid");
        Node result = index.get(form.id + "/result");
        if (ssid == null || result == null || result.children.isEmpty()) {
            throw new UpnpError(720, "Cannot process the request: no wireless form");
        }
        String name = ssid.p.optJSONObject("x:x_nuvo_value") == null ? "" : ssid.p.optJSONObject("x:x_nuvo_value").optString("string_");
        try {
            JSONObject variant = name.isEmpty() ? new JSONObject().put("message", "Enter the name of the wireless network.")
                    : new JSONObject().put("xclass", "NsdkActionReply").put("result", new JSONObject().put("title", name))
                            .put("events", new JSONArray());
            Node reply = result.children.get(0);
            reply.set("x:x_nuvo_value", new JSONObject().put("variant", variant).toString());
            itemChanged(reply);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
