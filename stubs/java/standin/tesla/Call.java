package standin.tesla;

import com.zenlabex.android.upnp.platinum.PlatinumActionWrapper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import us.bridanix.android.adm1.AdmActionWrapper;

/**
 * Stand-in for the native action object behind PlatinumActionWrapper / AdmActionWrapper (their
 * nativeAction handle): the IN arguments the app sets, checked against the action's description,
 * and the OUT arguments the device answers with.
 */
final class Call {
    private static final Map<Long, Call> live = new ConcurrentHashMap<>();
    private static final AtomicLong next = new AtomicLong(1);

    final long handle = next.getAndIncrement();
    final Device device;
    final Device.Action action;
    private final Map<String, String> in = new HashMap<>();
    private final Map<String, String> out = new HashMap<>();

    Call(Device device, Device.Action action) {
        this.device = device;
        this.action = action;
        live.put(handle, this);
    }

    /** The call behind a wrapper the app holds, or null once it is released. */
    static Call of(Object wrapper) {
        long h = wrapper instanceof PlatinumActionWrapper ? ((PlatinumActionWrapper) wrapper).getNativeAction()
                : wrapper instanceof AdmActionWrapper ? ((AdmActionWrapper) wrapper).getNativeAction() : 0;
        return live.get(h);
    }

    void release() {
        live.remove(handle);
    }

    synchronized boolean hasInput(String name) {
        return action.in.contains(name);
    }

    /** An argument the action does not declare is dropped, as the native side ignores it. */
    synchronized void set(String name, String value) {
        if (action.in.contains(name)) {
            in.put(name, value == null ? "" : value);
        }
    }

    /** OUT argument, else the IN argument of that name, else null. */
    synchronized String get(String name) {
        String v = out.get(name);
        return v != null ? v : in.get(name);
    }

    synchronized void put(String name, Object value) {
        out.put(name, String.valueOf(value));
    }

    /** A required IN argument: missing gives 402 Invalid Args. */
    synchronized String need(String name) throws UpnpError {
        String v = in.get(name);
        if (v == null) {
            throw UpnpError.invalidArgs(name);
        }
        return v;
    }

    synchronized String opt(String name) {
        String v = in.get(name);
        return v == null ? "" : v;
    }

    int needInt(String name) throws UpnpError {
        try {
            return Integer.parseInt(need(name).trim());
        } catch (NumberFormatException e) {
            throw UpnpError.invalidArgs(name);
        }
    }

    /** An optional integer: missing or empty gives def, anything else must be a number. */
    int optInt(String name, int def) throws UpnpError {
        String v = opt(name).trim();
        if (v.isEmpty()) {
            return def;
        }
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            throw UpnpError.invalidArgs(name);
        }
    }

    /** AVTransport and RenderingControl only have instance 0. */
    void instance() throws UpnpError {
        if (optInt("InstanceID", 0) != 0) {
            throw new UpnpError(718, "Invalid InstanceID");
        }
    }
}
