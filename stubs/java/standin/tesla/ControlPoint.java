package standin.tesla;

import com.zenlabex.android.upnp.ActionUtility;
import com.zenlabex.android.upnp.platinum.PlatinumActionWrapper;
import com.zenlabex.android.upnp.platinum.PlatinumService;

import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import us.bridanix.android.adm1.AdmResponseListener;

/**
 * Stand-in for the native control point that createUpnp makes (one per handle): it discovers the
 * stand-in devices of its Home, subscribes to their services, invokes their actions, runs the
 * phone's media server and the ADM client (connected to the stand-in Matrix), and calls
 * PlatinumService back. Notifications (device found/lost, state variables, ADM state) leave one by
 * one on its event thread; every action runs on a thread of its own.
 */
final class ControlPoint {
    /** An M-SEARCH answer comes SEARCH_MIN_MS to SEARCH_MIN_MS + SEARCH_SPREAD_MS after the search. */
    private static final long SEARCH_MIN_MS = 100;
    private static final int SEARCH_SPREAD_MS = 400;

    final PlatinumService service;
    final long handle;
    final Home home;
    final PhoneServer phone;
    final Matrix matrix;
    private final ScheduledExecutorService events;
    private final ExecutorService actions;
    /** UDNs of the devices found (search, inject) and not lost since. */
    private final Set<String> known = ConcurrentHashMap.newKeySet();
    private final Random random = new Random();
    volatile boolean alive = true;

    ControlPoint(PlatinumService service, long handle) {
        this.service = service;
        this.handle = handle;
        this.events = Executors.newSingleThreadScheduledExecutor(threads("tesla-events-"));
        this.actions = Executors.newCachedThreadPool(threads("tesla-action-"));
        this.phone = new PhoneServer(this);
        this.home = new Home(this);
        this.matrix = new Matrix(this);
    }

    private static ThreadFactory threads(final String prefix) {
        final AtomicInteger n = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, prefix + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }

    /** Runs a notification on the event thread, after those posted before it. */
    void post(Runnable r) {
        if (alive) {
            events.execute(() -> run(r));
        }
    }

    private void run(Runnable r) {
        try {
            if (alive) {
                r.run();
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    void destroy() {
        alive = false;
        phone.enabled = false;
        home.close();
        events.shutdownNow();
        actions.shutdown();
    }

    // ---------------------------------------------------------------- discovery (SSDP)

    private void announce(Device d) {
        known.add(d.udn);
        // the six strings in the order PlatinumDeviceWrapper takes them
        service.onDeviceAdded(handle, d.udn, d.type, d.friendlyName, d.model, d.host, d.manufacturer);
        // the app subscribes zones only; a gateway's variables are evented to it all the same
        if (d instanceof Gateway) {
            d.subscribe(Gateway.CONFIG);
        }
    }

    /**
     * M-SEARCH for a device type: each stand-in device of that type answers after a random delay
     * within the search's MX, as devices on a network do.
     */
    void search(final String type) {
        for (final Device d : home.devices.values()) {
            if (d.type.equals(type) && alive) {
                events.schedule(() -> run(() -> announce(d)), SEARCH_MIN_MS + random.nextInt(SEARCH_SPREAD_MS), TimeUnit.MILLISECONDS);
            }
        }
    }

    /** Adds the device whose description is at url, as if it had been discovered. */
    void inject(final String url, final String udn) {
        post(() -> {
            Device d = home.byLocation(url);
            if (d != null && (udn == null || udn.equals(d.udn))) {
                announce(d);
            }
        });
    }

    /** The device failed: it is dropped, its subscriptions end, and its loss is reported. */
    void errorOnDevice(final String udn) {
        final Device d = home.devices.get(udn);
        if (d != null && known.remove(udn)) {
            d.unsubscribeAll();
            post(() -> service.onDeviceRemoved(handle, d.udn, d.type, d.friendlyName, d.model, d.host, d.manufacturer));
        }
    }

    /** New access point: everything found so far is forgotten until it is searched for again. */
    void accessPointChanged() {
        for (String udn : known) {
            home.devices.get(udn).unsubscribeAll();
        }
        known.clear();
    }

    // ---------------------------------------------------------------- eventing (GENA)

    void subscribe(String udn, String serviceId) {
        Device d = known.contains(udn) ? home.devices.get(udn) : null;
        if (d != null && d.services.containsKey(serviceId)) {
            d.subscribe(serviceId);
        }
    }

    /** Tells PlatinumService of changed variables: one onEvent each, or one LastChange for AV services. */
    void event(final Device d, final String serviceId, final Map<String, String> vars) {
        post(() -> {
            if (Device.AV_TRANSPORT.equals(serviceId) || Device.RENDERING.equals(serviceId)) {
                service.onEvent(handle, d.udn, serviceId, "LastChange", lastChange(serviceId, vars));
            } else {
                for (Map.Entry<String, String> e : vars.entrySet()) {
                    service.onEvent(handle, d.udn, serviceId, e.getKey(), e.getValue());
                }
            }
        });
    }

    /** LastChange in the AVTransport / RenderingControl event schema (instance 0, Master channel). */
    static String lastChange(String serviceId, Map<String, String> vars) {
        boolean rendering = Device.RENDERING.equals(serviceId);
        StringBuilder b = new StringBuilder("<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/")
                .append(rendering ? "RCS/" : "AVT/").append("\"><InstanceID val=\"0\">");
        for (Map.Entry<String, String> e : vars.entrySet()) {
            b.append('<').append(e.getKey()).append(rendering ? " channel=\"Master\"" : "")
                    .append(" val=\"").append(Didl.esc(e.getValue())).append("\"/>");
        }
        return b.append("</InstanceID></Event>").toString();
    }

    // ---------------------------------------------------------------- actions (SOAP)

    /**
     * Runs the action protocol: the listener sets the IN arguments on this thread, the device
     * answers on a thread of its own, then onSuccess or onError with the UPnP error.
     */
    void invoke(String udn, String serviceId, String name, final ActionUtility.ActionListener listener) {
        if (!alive) {
            return;
        }
        Device d = known.contains(udn) ? home.devices.get(udn) : null;
        Map<String, Device.Action> svc = d == null ? null : d.services.get(serviceId);
        final Device.Action a = svc == null ? null : svc.get(name);
        if (a == null) {
            final UpnpError e = d == null ? new UpnpError(404, "No such device: " + udn)
                    : svc == null ? new UpnpError(404, "No such service: " + serviceId)
                    : new UpnpError(401, "Invalid Action: " + name);
            actions.execute(() -> {
                if (alive) {
                    listener.onError(e.code, e.getMessage());
                }
            });
            return;
        }
        final Call call = new Call(d, a);
        final PlatinumActionWrapper wrapper = new PlatinumActionWrapper(listener, call.handle);
        listener.onSetParameters(wrapper);
        actions.execute(() -> {
            UpnpError failure = null;
            try {
                if (a.locked) {
                    synchronized (home) {
                        a.handler.run(call);
                    }
                } else {
                    a.handler.run(call);
                }
            } catch (UpnpError e) {
                failure = e;
            } catch (RuntimeException e) {
                e.printStackTrace();
                failure = new UpnpError(501, "Action Failed: " + e);
            }
            try {
                if (alive && failure == null) {
                    listener.onSuccess(wrapper);
                } else if (alive) {
                    listener.onError(failure.code, failure.getMessage());
                }
            } finally {
                call.release();
            }
        });
    }

    // ---------------------------------------------------------------- ADM client

    void sendRawAdmCommand(final String raw, final AdmResponseListener callback) {
        if (!alive) {
            return;
        }
        actions.execute(() -> {
            String error = matrix.command(raw);
            if (alive && error == null) {
                callback.onSuccess(raw);
            } else if (alive) {
                callback.onFailure("{\"ErrorText\":" + JSONObject.quote(error) + "}");
            }
        });
    }
}
