package com.zenlabex.android;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;

import standin.amazon.TokenEndpoint;
import standin.garnolix.ScanBackend;
import standin.tesla.MasterApi;
import standin.tesla.StandInDevices;

/**
 * The app as the phone runs it: Robolectric, the host, does not create a service that is bound, so
 * this does what Android does for bindService(BIND_AUTO_CREATE): on the main thread, after the caller
 * returns, it creates the service once (also when another bind runs while it is being created),
 * asks it for its binder once and hands that binder to each connection, in the order bound.
 * Everything else is NuvoApplication's own (robolectric.properties names this class).
 * The phone is on Wi-Fi before the app starts, as a user's phone on the system's network is, the
 * app of the test before has stopped, as a process that is gone has, and the remote servers the
 * code names are the loopback stand-ins of stubs/.
 */
public class HostApplication extends NuvoApplication {
    private final Map<ComponentName, IBinder> binders = new HashMap<>();
    /** The other connections bound to a service while it is being created. */
    private final Map<ComponentName, List<ServiceConnection>> creating = new HashMap<>();

    @Override
    public void onCreate() {
        StandInDevices.endPreviousApp();
        Host.wifi(true);
        System.setProperty("zone.httpPort", String.valueOf(MasterApi.start()));
        System.setProperty("countries.baseUrl", "http://127.0.0.1:1/countries"); // nothing listens: the asset is used
        System.setProperty("garnolix.api.baseUrl", ScanBackend.start());
        System.setProperty("amazon.tokenUrl", TokenEndpoint.start());
        super.onCreate();
    }

    @Override
    public boolean bindService(final Intent service, final ServiceConnection conn, int flags) {
        final ComponentName name = service.getComponent();
        // the service is created on the main thread after the caller returns, as Android does
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (creating.containsKey(name)) {
                    // create() below runs the main looper: a bind run meanwhile is connected once it is bound
                    creating.get(name).add(conn);
                    return;
                }
                IBinder binder = binders.get(name);
                List<ServiceConnection> waiting = new ArrayList<>();
                if (binder == null) {
                    creating.put(name, waiting);
                    @SuppressWarnings("unchecked")
                    Class<? extends android.app.Service> type = (Class<? extends android.app.Service>) classFor(name);
                    binder = Robolectric.buildService(type, service).create().get().onBind(service);
                    binders.put(name, binder);
                    creating.remove(name);
                }
                conn.onServiceConnected(name, binder);
                for (ServiceConnection other : waiting) {
                    other.onServiceConnected(name, binder);
                }
            }
        });
        return true;
    }

    @Override
    public void unbindService(ServiceConnection conn) {
    }

    private static Class<?> classFor(ComponentName name) {
        try {
            return Class.forName(name.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
