package standin.tesla;

import com.zenlabex.android.upnp.platinum.MediaContainer;
import com.zenlabex.android.upnp.platinum.MediaItem;
import com.zenlabex.android.upnp.platinum.MediaObject;
import com.zenlabex.android.upnp.platinum.PlatinumBrowseRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the media server the native library runs on the phone (setMediaServerEnabled) and
 * for its native browse reply and media objects (PlatinumBrowseRequest, MediaObject, MediaContainer,
 * MediaItem). A zone browsing it gets what PlatinumService builds in its onBrowseDirectChildren /
 * onBrowseMetadata upcalls. No HTTP server runs: ADDRESS only goes into the URIs of the objects.
 */
final class PhoneServer {
    static final String ADDRESS = "127.0.0.1:49200";
    /** PlatinumService answers at most this many rows per browse. */
    private static final int PAGE = 100;

    /** One browse reply being built. */
    static final class Reply {
        final List<JSONObject> added = new ArrayList<>();
        int total;
    }

    private static final Map<Long, Reply> replies = new ConcurrentHashMap<>();
    private static final Map<Long, JSONObject> objects = new ConcurrentHashMap<>();
    private static final AtomicLong next = new AtomicLong(1);

    final ControlPoint cp;
    volatile boolean enabled;

    PhoneServer(ControlPoint cp) {
        this.cp = cp;
    }

    /** One page of a container; count 0 pages through all of it. total gets TotalMatches. */
    List<Node> children(String id, int start, int count, int[] total) throws UpnpError {
        List<Node> list = new ArrayList<>();
        Reply r = browse(id, true, start, count == 0 ? 0 : count);
        total[0] = r.total;
        add(list, r);
        while (count == 0 && !r.added.isEmpty() && start + list.size() < r.total) {
            r = browse(id, true, start + list.size(), PAGE);
            add(list, r);
        }
        return list;
    }

    /** The object itself; the phone's server describes tracks only, so anything else is a container. */
    Node metadata(String id) throws UpnpError {
        List<Node> list = new ArrayList<>();
        if (!"0".equals(id)) {
            try {
                add(list, browse(id, false, 0, 1));
            } catch (UpnpError e) {
                list.clear();
            }
        }
        // the reply describes the object asked for; for a track container it is its first track
        if (!list.isEmpty() && list.get(0).id.equals(Content.DMS + id)) {
            return list.get(0);
        }
        if (!enabled || !cp.alive) {
            throw UpnpError.noSuchObject(Content.DMS + id);
        }
        try {
            return new Node(Content.DMS + id, new JSONObject().put("class", "object.container"), true);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private Reply browse(String id, boolean children, int start, int count) throws UpnpError {
        if (!enabled || !cp.alive) {
            throw UpnpError.noSuchObject(Content.DMS + id);
        }
        long h = next.getAndIncrement();
        Reply r = new Reply();
        replies.put(h, r);
        try {
            PlatinumBrowseRequest request = new PlatinumBrowseRequest(h, ADDRESS);
            boolean ok = children ? cp.service.onBrowseDirectChildren(cp.handle, id, start, count, request)
                    : cp.service.onBrowseMetadata(cp.handle, id, request);
            if (!ok) {
                throw UpnpError.noSuchObject(Content.DMS + id);
            }
            return r;
        } finally {
            replies.remove(h);
        }
    }

    /** The phone's objects as zone content, their ids under "dms:". */
    private static void add(List<Node> list, Reply r) {
        for (JSONObject o : r.added) {
            boolean container = o.optBoolean("container");
            JSONObject p = new JSONObject();
            try {
                for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                    String k = it.next();
                    String key = "dc:title".equals(k) ? "title" : "upnp:class".equals(k) ? "class" : k;
                    if (key.indexOf(':') > 0 || Node.OWN_KEYS.contains(key) || "childCount".equals(key) || "protocolInfo".equals(key)) {
                        p.put(key, o.get(k));
                    }
                }
                p.put("parentID", Content.DMS + o.optString("parentID"));
                list.add(new Node(Content.DMS + o.optString("id"), p, container));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // ---------------------------------------------------------------- natives of the browse reply

    static Object create(boolean container) {
        long id = next.getAndIncrement();
        try {
            objects.put(id, new JSONObject().put("container", container));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return container ? new MediaContainer(id) : new MediaItem(id);
    }

    static void set(Object mediaObject, String field, Object value) {
        JSONObject o = objects.get(((MediaObject) mediaObject).getNativeObject());
        if (o != null) {
            try {
                o.put(field, value == null ? "" : value);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Called by PlatinumService as (MIME type, URL, duration in seconds). */
    static void resource(Object mediaObject, String mimeType, String url, int seconds) {
        set(mediaObject, "protocolInfo", "http-get:*:" + mimeType + ":*");
        set(mediaObject, "res", url);
        set(mediaObject, "duration", seconds);
    }

    static void add(Object request, Object mediaObject) {
        Reply r = replies.get(((PlatinumBrowseRequest) request).getNativeObject());
        JSONObject o = objects.get(((MediaObject) mediaObject).getNativeObject());
        if (r != null && o != null) {
            try {
                r.added.add(new JSONObject(o.toString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static void total(Object request, int n) {
        Reply r = replies.get(((PlatinumBrowseRequest) request).getNativeObject());
        if (r != null) {
            r.total = n;
        }
    }

    static void release(Object mediaObject) {
        objects.remove(((MediaObject) mediaObject).getNativeObject());
    }
}
