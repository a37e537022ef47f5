package standin.tesla;

import com.zenlabex.android.upnp.ActionUtility;
import com.zenlabex.android.upnp.platinum.PlatinumService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

import us.bridanix.android.adm1.AdmResponseListener;

/**
 * Stand-in for the entry points of the native library tesla-jni: the C shim (stubs/c) calls one of
 * these static methods for each native method of the app, passing the receiver first. Handles are
 * those createUpnp gave; a call with another handle is ignored, as the native side would.
 */
final class Jni {
    static final Map<Long, ControlPoint> points = new ConcurrentHashMap<>();
    private static final AtomicLong handles = new AtomicLong(0x7e5a0000L);

    private Jni() {
    }

    static long createUpnp(Object service) {
        long h = handles.incrementAndGet();
        points.put(h, new ControlPoint((PlatinumService) service, h));
        return h;
    }

    static void destroyUpnp(Object service, long h) {
        ControlPoint cp = points.remove(h);
        if (cp != null) {
            cp.destroy();
        }
    }

    static void search(Object service, long h, String deviceType) {
        ControlPoint cp = points.get(h);
        if (cp != null) {
            cp.search(deviceType);
        }
    }

    static void errorOnDevice(Object service, long h, String udn) {
        ControlPoint cp = points.get(h);
        if (cp != null) {
            cp.errorOnDevice(udn);
        }
    }

    /** Called by PlatinumService with the description URL first and the expected UDN second. */
    static void injectDevice(Object service, long h, String url, String udn) {
        ControlPoint cp = points.get(h);
        if (cp != null) {
            cp.inject(url, udn);
        }
    }

    static void invokeAction(Object service, long h, String udn, String serviceId, String action, Object listener) {
        ControlPoint cp = points.get(h);
        if (cp != null) {
            cp.invoke(udn, serviceId, action, (ActionUtility.ActionListener) listener);
        }
    }

    static void admDiscover(Object service, long h) {
        ControlPoint cp = points.get(h);
        if (cp != null) {
            cp.matrix.discover();
        }
    }

    static void admDisconnect(Object service, long h) {
        ControlPoint cp = points.get(h);
        if (cp != null) {
            cp.matrix.disconnect();
        }
    }

    static void setMediaServerEnabled(Object service, long h, boolean enabled, String name, String folder) {
        ControlPoint cp = points.get(h);
        if (cp != null) {
            cp.phone.enabled = enabled;
        }
    }

    static void subscribeToService(Object service, long h, String udn, String serviceId) {
        ControlPoint cp = points.get(h);
        if (cp != null) {
            cp.subscribe(udn, serviceId);
        }
    }

    static void sendRawAdmCommand(Object service, long h, String raw, Object callback) {
        ControlPoint cp = points.get(h);
        if (cp != null) {
            cp.sendRawAdmCommand(raw, (AdmResponseListener) callback);
        }
    }

    static void accessPointChanged(Object service, long h, String bssid) {
        ControlPoint cp = points.get(h);
        if (cp != null) {
            cp.accessPointChanged();
        }
    }

    // PlatinumActionWrapper / AdmActionWrapper

    static boolean hasInputParam(Object wrapper, String name) {
        Call c = Call.of(wrapper);
        return c != null && c.hasInput(name);
    }

    static String getArgumentValue(Object wrapper, String name) {
        Call c = Call.of(wrapper);
        return c == null ? null : c.get(name);
    }

    static void setArgumentValue(Object wrapper, String name, String value) {
        Call c = Call.of(wrapper);
        if (c != null) {
            c.set(name, value);
        }
    }

    // MediaObject / MediaContainer / MediaItem / PlatinumBrowseRequest

    static void setMediaField(Object mediaObject, String field, String value) {
        PhoneServer.set(mediaObject, field, value);
    }

    static void setMediaInt(Object mediaObject, String field, int value) {
        PhoneServer.set(mediaObject, field, value);
    }

    static void setMediaResource(Object mediaObject, String mimeType, String url, int seconds) {
        PhoneServer.resource(mediaObject, mimeType, url, seconds);
    }

    static Object createMediaObject(Object request, boolean container) {
        return PhoneServer.create(container);
    }

    static void addMediaObject(Object request, Object mediaObject) {
        PhoneServer.add(request, mediaObject);
    }

    static void setTotalMatches(Object request, int n) {
        PhoneServer.total(request, n);
    }

    static void releaseMediaObject(Object request, Object mediaObject) {
        PhoneServer.release(mediaObject);
    }

    // us.bridanix.android.adm1.Constants

    /** The icon list of stubs/data/standin/tesla/zone-icons.json: [{"<name>":"<icon>"}, ...]. */
    static String getZoneIconsAsJson() {
        try {
            return new JSONObject(Home.read("zone-icons.json")).getJSONArray("icons").toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
