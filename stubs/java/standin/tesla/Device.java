package standin.tesla;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for one UPnP device on the network: its description (UDN, type, names, host), its
 * services with their actions, and the evented state variables a subscriber is told about.
 */
abstract class Device {
    static final String ZONE_SERVICE = "urn:upnp-org:serviceId:ZoneService";
    static final String AV_TRANSPORT = "urn:upnp-org:serviceId:AVTransport";
    static final String RENDERING = "urn:upnp-org:serviceId:RenderingControl";
    static final String CONTENT = "urn:upnp-org:serviceId:ContentDirectory";

    interface Handler {
        void run(Call call) throws UpnpError;
    }

    /** An action of the device description: its IN argument names and what it does. */
    static final class Action {
        final Set<String> in;
        final Handler handler;
        final boolean locked;

        Action(String in, Handler handler, boolean locked) {
            this.in = new HashSet<>(Arrays.asList(in.split(" ")));
            this.handler = handler;
            this.locked = locked;
        }
    }

    final Home home;
    final String udn;
    final String type;
    final String friendlyName;
    final String model;
    final String host;
    final String manufacturer;
    final Map<String, Map<String, Action>> services = new HashMap<>();
    /** serviceId to its evented variables; guarded by itself, never while waiting on the home lock. */
    private final Map<String, Map<String, String>> vars = new HashMap<>();
    private final Set<String> subscribed = new HashSet<>();

    Device(Home home, String udn, String type, String friendlyName, String model, String host, String manufacturer) {
        this.home = home;
        this.udn = udn;
        this.type = type;
        this.friendlyName = friendlyName;
        this.model = model;
        this.host = host;
        this.manufacturer = manufacturer;
    }

    /** Where the device description would be fetched from; injectDevice is given this URL. */
    String location() {
        return "http://" + host + ":49152/description.xml";
    }

    /** Declares an action; the handler runs holding the home lock. */
    void action(String serviceId, String name, String in, Handler handler) {
        action(serviceId, name, in, handler, true);
    }

    void action(String serviceId, String name, String in, Handler handler, boolean locked) {
        services.computeIfAbsent(serviceId, k -> new HashMap<>()).put(name, new Action(in, handler, locked));
    }

    String var(String serviceId, String name) {
        synchronized (vars) {
            Map<String, String> m = vars.get(serviceId);
            String v = m == null ? null : m.get(name);
            return v == null ? "" : v;
        }
    }

    /** Sets variables (name, value, name, value, ...) and tells a subscriber those that changed. */
    void publish(String serviceId, String... nameValues) {
        Map<String, String> changed = new LinkedHashMap<>();
        synchronized (vars) {
            Map<String, String> m = vars.computeIfAbsent(serviceId, k -> new LinkedHashMap<>());
            for (int i = 0; i + 1 < nameValues.length; i += 2) {
                String value = nameValues[i + 1] == null ? "" : nameValues[i + 1];
                if (!value.equals(m.put(nameValues[i], value))) {
                    changed.put(nameValues[i], value);
                }
            }
            // queued while holding the lock, so events leave in the order the values changed
            if (subscribed.contains(serviceId) && !changed.isEmpty()) {
                home.cp.event(this, serviceId, changed);
            }
        }
    }

    /** GENA subscription: the first event carries every evented variable of the service. */
    void subscribe(String serviceId) {
        synchronized (vars) {
            subscribed.add(serviceId);
            Map<String, String> m = vars.get(serviceId);
            if (m != null && !m.isEmpty()) {
                home.cp.event(this, serviceId, new LinkedHashMap<>(m));
            }
        }
    }

    void unsubscribeAll() {
        synchronized (vars) {
            subscribed.clear();
        }
    }
}
