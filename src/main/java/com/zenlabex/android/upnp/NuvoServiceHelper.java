/*
 * Bridges a UPnP service to one registered client Messenger, turning device add, update and
 * removal callbacks and incoming state-variable events into UpnpEvent messages. Each device's last
 * known variables are cached per udn, so a newly registered client can be replayed the full state.
 * Per-device subscription queues live in a map keyed by udn: ensureSubscriptionQueue creates them
 * lazily, and they are reset when a device leaves, a queue errors, or a client is removed or
 * refreshed. Connectivity and Wi-Fi supplicant broadcasts start and stop the service connection. A
 * sleep timer, driven by local background-timer broadcasts that registerReceivers hooks up,
 * switches monitoring off after an idle period and back on at the matching end broadcast.
 */
package com.zenlabex.android.upnp;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Messenger;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.ServiceHelper;
import com.zenlabex.android.service.events.upnp.RequestFactory;
import com.zenlabex.android.service.events.upnp.ConnectionState;
import com.zenlabex.android.service.events.upnp.DeviceFoundEvent;
import com.zenlabex.android.service.events.upnp.DeviceRemovedEvent;
import com.zenlabex.android.service.events.upnp.DeviceUpdatedEvent;
import com.zenlabex.android.service.events.upnp.GatewaysClearedEvent;
import com.zenlabex.android.service.events.upnp.UpnpEvent;
import com.zenlabex.android.upnp.requests.CLRequestFactory;
import com.zenlabex.android.upnp.requests.notifications.CLSubscriptionQueue;
import com.zenlabex.android.upnp.subscriptions.OnSubscriptionQueueListener;
import com.zenlabex.android.upnp.subscriptions.Subscription;
import com.zenlabex.android.upnp.subscriptions.SubscriptionQueue;
import com.zenlabex.android.utils.BoolParser;
import com.zenlabex.android.utils.LogUtils;
import com.zenlabex.android.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import us.bridanix.android.adm1.Constants;

/**
 * The helper registers itself as a listener on every subscription queue it creates, so a queue's
 * onError removes it from the map. getService must return a NuvoService, because getNuvoService
 * casts it.
 */
public abstract class NuvoServiceHelper extends ServiceHelper implements OnSubscriptionQueueListener {

    /**
     * The tag comes from NuvoService rather than from this helper, so the helper's messages share
     * the service's tag.
     */
    private final static String logTag = LogUtils.tagFor(NuvoService.class);
    /**
     * Static, so every helper instance and every caller of getRequestFactory share one
     * CLRequestFactory.
     */
    private static RequestFactory requestFactory = new CLRequestFactory();
    /**
     * Keyed by device udn, which is the wrapper's serial number. Every read and write synchronizes
     * on the map itself.
     */
    private HashMap<String, SubscriptionQueue> subscriptionQueues = new HashMap<String, SubscriptionQueue>();
    /**
     * Holds cached state variables and event info per udn. It is guarded by synchronizing on the
     * map, and entries are created on first use by getOrCreateDeviceData.
     */
    private HashMap<String, DeviceData> deviceDataMap = new HashMap<String, DeviceData>();
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the helper, so the
     * sleep timer runs on that thread.
     */
    private Handler sleepHandler = new Handler();
    /**
     * Becomes false only after the sleep timer has fired and monitoring was torn down.
     * SleepCheckTimer.stop reads it to decide whether monitoring must be turned back on.
     */
    private boolean active = true;

    private final SleepCheckTimer sleepCheckTimer = new SleepCheckTimer();

    private class SleepCheckTimer implements Runnable {

        /**
         * Removing any pending run first makes a repeated start restart the countdown instead of
         * queueing a second run. For example, an expiration of 30 seconds posts the run 30000 ms
         * later.
         */
        public void start() {
            sleepHandler.removeCallbacks(this);
            sleepHandler.postDelayed(this, getSleepTimeoutMs());
            String message = "Starting Sleep Check Timer. Will be waiting " + (getSleepTimeoutMs() / 1000) + " seconds before stopping the service.";
        }

        /**
         * Cancels a pending run. Monitoring is re-enabled only if the timer already fired, so a
         * stop before the timeout does not register connectivityReceiver a second time.
         */
        public void stop() {
            String message = logTag;
            sleepHandler.removeCallbacks(this);
            if (!active) {
                setConnectivityMonitoring(true);
            }
            active = true;
        }

        @Override
        public void run() {
            String message = "Sleep Check Timer ran out of " + (getSleepTimeoutMs() / 1000) + " seconds. Stopping the service";
            // Passing true also unregisters connectivityReceiver, besides dropping the supplicant
            // receiver and the connection.
            stopConnectivityMonitoring(true);
            active = false;
        }
    }

    /**
     * Receives local broadcasts: start arms the sleep countdown and end cancels it or undoes its
     * effect.
     */
    private BroadcastReceiver backgroundTimerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("NuvoApplication.backgroundTimer.start".equals(action)) {
                sleepCheckTimer.start();
            } else if ("NuvoApplication.backgroundTimer.end".equals(action)) {
                sleepCheckTimer.stop();
            }
        }
    };

    private BroadcastReceiver systemMemberReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // "inject" subscribes to the member's events at the given url, and "clear" passes the
            // udn to reportDeviceError. Either extra may be absent, in which case null is passed on.
            if ("NuvoApplication.systemMember.inject".equals(action)) {
                final String udn = intent.getStringExtra("udn");
                final String url = intent.getStringExtra("url");
                getNuvoService().injectDevice(url, udn);
            } else if ("NuvoApplication.systemMember.clear".equals(action)) {
                final String udn = intent.getStringExtra("udn");
                getNuvoService().reportDeviceError(udn);
            }
        }
    };

    /**
     * Static accessor for the shared factory, usable without a helper instance.
     */
    public static RequestFactory getRequestFactory() {
        return requestFactory;
    }

    /**
     * Broadcasts for network types other than Wi-Fi or Ethernet are ignored entirely, and a null
     * NetworkInfo counts as disconnected. ConnectionState is sent only when the service's enabled
     * state actually changes, so repeated connected broadcasts do not repeat the event.
     */
    private void handleConnectivity(NetworkInfo networkInfo) {
        if (networkInfo != null) {
            if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI
                    && networkInfo.getType() != ConnectivityManager.TYPE_ETHERNET) {
                final String message = "Ignoring CONNECTIVITY_ACTION for non-wifi type="
                        + networkInfo.getTypeName();
                return;
            }
        }

        if (networkInfo != null && networkInfo.isConnected()) {
            if (!getNuvoService().getServiceState().isEnabled()) {
                getNuvoService().initConnection();
                ConnectionState cs = new ConnectionState();
                cs.setConnected(true);
                sendEvent(cs, getRegisteredClient());
            }
            // The supplicant receiver is first unregistered so it ends up registered at most once.
            // The IllegalArgumentException thrown when it was not registered is swallowed.
            // Ethernet connections skip this step.
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                final IntentFilter intentFilter = new IntentFilter(
                        WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
                Context context = getService();
                try {
                    context.unregisterReceiver(supplicantStateReceiver);
                } catch (IllegalArgumentException e) {
                    // ignore errors, not registered
                }
                context.registerReceiver(supplicantStateReceiver, intentFilter);
            }
        } else if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
            if (getNuvoService().getServiceState().isEnabled()) {
                getNuvoService().uninitConnection();
                ConnectionState cs = new ConnectionState();
                cs.setConnected(false);
                sendEvent(cs, getRegisteredClient());
            }
            // With null info the type is unknown, so the supplicant receiver is dropped as well.
            if (networkInfo == null || networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                try {
                    final Service service = getService();
                    service.unregisterReceiver(supplicantStateReceiver);
                } catch (IllegalArgumentException e) {
                    // ignore errors, not registered
                }
            }
        }
    }

    /**
     * Each variable is stored in DeviceData, also before a client registers (the refresh it then
     * gets carries them), and added to a single DeviceUpdatedEvent. The event is sent to the
     * registered client only if at least one variable was added.
     */
    private void sendDeviceEvents(final NuvoService.DeviceWrapper wrapper, String serviceId,
            Map<String, String> values) {

        final Messenger messenger = getRegisteredClient();
        UpnpEvent event = new DeviceUpdatedEvent();

        populateEvent(event, wrapper);
        // getOrCreateDeviceData never returns null, so each variable is cached even when no client
        // is registered.
        final DeviceData deviceData = getOrCreateDeviceData(wrapper.getSerialNumber());

        for (String variable : values.keySet()) {

            String variableValue = values.get(variable);

            if (deviceData != null) {
                deviceData.putStateVariable(serviceId, variable, variableValue);
            }

            event.putZoneString(serviceId, variable, variableValue);
            String message = String.format("Event (%s : %s): %s = %s", wrapper.getSerialNumber(),
                    serviceId, variable, variableValue);

            // The Active value just stored is read back through BoolParser. Only a queue that
            // already exists, has no queue id and is not pending is retried, which
            // ensureSubscriptionQueue's existing-queue branch does when the device is ready.
            if ("urn:upnp-org:serviceId:ZoneService".equals(serviceId)
                    && "Active".equals(variable)) {
                final boolean active = BoolParser.parseBoolean(
                        deviceData.getStateVariable("urn:upnp-org:serviceId:ZoneService", "Active"));
                final SubscriptionQueue queue = getSubscriptionQueue(wrapper.getSerialNumber());
                if (active && queue != null && TextUtils.isEmpty(queue.getQueueId()) && !queue.isPending()) {
                    message = String.format("Creating queue for device \"%s\" on Active=1 event",
                            wrapper.getSerialNumber());
                    ensureSubscriptionQueue(wrapper.getSerialNumber(), null);
                }
            }

        }

        // Nothing is sent without a registered client or when the values map was empty.
        if (messenger != null && event.getServiceVariables().size() > 0) {
            sendEvent(event, messenger);
        }
    }

    /**
     * Resets the client's view: one GatewaysClearedEvent with a fresh id, then one
     * DeviceFoundEvent per known device, all to the same messenger. A null argument falls back to
     * the registered client, and with no client nothing is sent.
     */
    private void refreshDevices(Messenger touser) {

        boolean loggable = LogUtils.isLoggable(logTag, Log.VERBOSE);

        final GatewaysClearedEvent gce = new GatewaysClearedEvent();
        gce.initializeWithNextId();

        if (touser == null) {
            touser = getRegisteredClient();
        }

        // This final copy lets the anonymous DeviceOperation capture the resolved messenger.
        final Messenger sendTo = touser;

        if (sendTo == null) {
            return;
        }

        sendEvent(gce, touser);

        getNuvoService().forEachDevice(new NuvoService.DeviceOperation() {
            @Override
            public void apply(NuvoService.DeviceWrapper device) {
                if (LogUtils.isLoggable(logTag, Log.VERBOSE)) {
                    final String message = "Refreshing clients devices, device=" + device.getSerialNumber();
                }
                createAndSend(DeviceFoundEvent.class, device, sendTo);
            }
        });
    }

    /**
     * Any null NetworkInfo from NetworkUtils is passed through, and handleConnectivity treats it
     * as a disconnect.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {

                final NetworkInfo networkInfo = NetworkUtils.getNetworkInfoFromIntent(context,
                        intent);

                if (networkInfo != null) {
                    String message = "CONNECTIVITY_ACTION with intent=" + intent + ", type="
                            + networkInfo.getTypeName() + ", connected=" + networkInfo.isConnected();
                } else {
                    String message = "CONNECTIVITY_ACTION with intent=" + intent + ", no network info";
                }

                handleConnectivity(networkInfo);
            }
        }
    };

    /**
     * The initial sticky broadcast delivered on registration is only logged. A later COMPLETED
     * state with a non-empty BSSID passes that BSSID to onAccessPointChanged.
     */
    private final BroadcastReceiver supplicantStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null
                    && WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                // The BSSID is taken from the WifiManager's current connection info, not from the
                // intent; only the new supplicant state comes from the intent extra.
                final WifiManager wifiManager = (WifiManager) getService()
                        .getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                final String bssid = wifiInfo.getBSSID();
                final SupplicantState ss = (SupplicantState) intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                if (isInitialStickyBroadcast()) {
                    final String logMessage = String.format("Access Point Monitor: initial broadcast: SupplicantState=%s, BSSID=%s",
                            ss, bssid);
                } else {
                    final String logMessage = String.format("Access Point Monitor: SupplicantState=%s, BSSID=%s",
                            ss, bssid);
                    if (SupplicantState.COMPLETED == ss && !TextUtils.isEmpty(bssid)) {
                        String message = logTag;
                        final String logMessage2 = String.format("Access Point Monitor: BSSID change detected! SupplicantState=%s, BSSID=%s",
                                ss, bssid);

                        getNuvoService().onAccessPointChanged(bssid);
                    }
                }
            }
        }
    };


    /**
     * The wrapper's serial number is passed as the event's udn. The argument order is model, room,
     * udn, friendly name, IP address.
     */
    public void populateEvent(UpnpEvent event, final NuvoService.DeviceWrapper wrapper) {
        String udn = wrapper.getSerialNumber();
        String device_name = wrapper.getFriendlyName();
        event.setDeviceInfo(wrapper.getModelName(), wrapper.getRoomName(), udn, device_name, wrapper.getIpAddress());
    }

    /**
     * The event's variables are replaced by the device's whole cached bundle, so a found event
     * carries every variable seen so far. A null messenger falls back to the registered client;
     * with neither, the event is dropped, but a DeviceData entry has still been created.
     */
    protected void sendInitialEvent(UpnpEvent event, final NuvoService.DeviceWrapper wrapper, Messenger messenger) {

        populateEvent(event, wrapper);
        final DeviceData deviceData = getOrCreateDeviceData(wrapper.getSerialNumber());
        event.replaceServiceVariables(deviceData.getBundle());

        if (messenger == null)
            messenger = getRegisteredClient();

        if (messenger != null) {
            sendEvent(event, messenger);
        }
    }

    /**
     * For a zone device that is also a gateway, the ZoneService, AVTransport and RenderingControl
     * services are subscribed to right after it is announced.
     */
    public void deviceAdded(final NuvoService.DeviceWrapper wrapper) {
        if (LogUtils.isLoggable(logTag, Log.VERBOSE)) {
            final String message = String.format("deviceAdded: %s (%s)", wrapper.getSerialNumber(),
                    wrapper.getFriendlyName());
        }
        // A null messenger means the event goes to the registered client, if there is one.
        createAndSend(DeviceFoundEvent.class, wrapper, null);

        if (DeviceType.DEVICE_ZONE.matches(wrapper.getFriendlyName(), wrapper.getIpAddress()) && wrapper.isGateway()) {
            getNuvoService().subscribeToService(wrapper.getSerialNumber(),
                    "urn:upnp-org:serviceId:ZoneService");
            getNuvoService().subscribeToService(wrapper.getSerialNumber(),
                    "urn:upnp-org:serviceId:AVTransport");
            getNuvoService().subscribeToService(wrapper.getSerialNumber(),
                    "urn:upnp-org:serviceId:RenderingControl");
        }
    }

    /**
     * Null wrappers and devices not matched by DeviceType.DEVICE_ALL are dropped. A LastChange
     * value is expanded by EventInfo into individual variables and merged into the device's stored
     * EventInfo; any other variable is forwarded as a single entry.
     */
    public void handleEvent(final NuvoService.DeviceWrapper wrapper, String serviceId, String variable,
            String value) {
        if (wrapper == null)
        {
            String message = "Can't handle event as device is null. ServiceId: "+serviceId+" Name: "+variable+" Value: "+value;
            return;
        }

        if (!DeviceType.DEVICE_ALL.matches(wrapper.getFriendlyName(), wrapper.getIpAddress())) {
            final String message = "Ignoring handle event for unsupported device: " + wrapper.getFriendlyName();
            return;
        }

        HashMap<String, String> values = new HashMap<String, String>();
        if ("LastChange".equals(variable)) {

            final EventInfo eventInfo = new EventInfo();
            eventInfo.parseLastChange(value, serviceId);
            final HashMap<String, String> stateVar = eventInfo.getValues();
            for (String key : stateVar.keySet()) {
                values.put(key, stateVar.get(key));
            }

            // Dispatch uses this helper and a null messenger, identified by the device's serial
            // number.
            eventInfo.dispatchEvents(this, null, wrapper.getSerialNumber());

            final DeviceData deviceData = getOrCreateDeviceData(wrapper.getSerialNumber());

            if (deviceData != null) {
                final EventInfo propagatedInfo = deviceData.getEventInfo();
                if (propagatedInfo != null) {
                    propagatedInfo.merge(eventInfo);
                } else {
                    String message = "Device has no event info!: " + wrapper;
                }

            } else {
                String message = "Device has no device data!: " + wrapper;
            }

        } else {
            values.put(variable, value);
        }

        sendDeviceEvents(wrapper, serviceId, values);
    }

    /**
     * newInstance needs an accessible no-argument constructor on the event class. If that fails,
     * the exception is swallowed and nothing is sent. Unsupported devices return before any event
     * is built.
     */
    protected void createAndSend(Class<? extends UpnpEvent> genericEventClass, final NuvoService.DeviceWrapper wrapper, Messenger messenger) {

        try {

            if (!DeviceType.DEVICE_ALL.matches(wrapper.getFriendlyName(), wrapper.getIpAddress())) {
                if (LogUtils.isLoggable(logTag, Log.VERBOSE)) {
                    StringBuffer sb = new StringBuffer("Unsupported device:");
                    sb.append(" type:").append(wrapper.getFriendlyName());
                    sb.append(", udn:").append(wrapper.getSerialNumber());
                    sb.append(", name:").append(wrapper.getRoomName());
                    sb.append(", manufacturer:").append(wrapper.getUdn());
                    sb.append(", model:").append(wrapper.getIpAddress());
                }
                return;
            }

            UpnpEvent event = genericEventClass.newInstance();

            sendInitialEvent(event, wrapper, messenger);

        } catch (IllegalAccessException e) {
            String message = "Could not access proper event class: " + genericEventClass.getName();
        } catch (InstantiationException e) {
            String message = "Could not instanciate proper event class: " + genericEventClass.getName();
        }
    }

    /**
     * The next getOrCreateDeviceData for this udn starts from a new DeviceData.
     */
    public void removeDeviceData(String udn) {
        synchronized (deviceDataMap) {
            deviceDataMap.remove(udn);
        }
    }

    /**
     * There are three cases. With no queue, a CLSubscriptionQueue is built, the caller's listener
     * and then this helper are added, and it is stored before subscribe, so an onError raised
     * during subscribe can remove it. A queue without an id gets the listener and is subscribed if
     * it is not pending and the device is ready. A queue that has an id reports that id to the
     * listener at once.
     */
    public void ensureSubscriptionQueue(String udn, OnSubscriptionQueueListener listener) {
        final SubscriptionQueue queue = getSubscriptionQueue(udn);
        if (queue == null) {
            final CLSubscriptionQueue newQueue = new CLSubscriptionQueue(udn);
            if (listener != null) {
                newQueue.addListener(listener);
            }
            newQueue.addListener(this);
            synchronized (subscriptionQueues) {
                subscriptionQueues.put(udn, newQueue);
            }
            // A new queue subscribes immediately only for a ready device or for the udn equal to
            // Constants.getLyriqZone().getId(); otherwise it waits in the map.
            if (getNuvoService().isDeviceReady(udn) || Constants.getLyriqZone().getId().equals(udn)) {
                newQueue.subscribe(this);
            }
        } else if (TextUtils.isEmpty(queue.getQueueId())) {
            if (listener != null) {
                queue.addListener(listener);
            }
            if (!queue.isPending()) {
                if (getNuvoService().isDeviceReady(udn) && TextUtils.isEmpty(queue.getQueueId())) {
                    queue.subscribe(this);
                }
            }
        } else if (listener != null) {
            listener.onSuccess(queue.getQueueId());
        }
    }

    /**
     * When the service has a subscription, the queue's unsubscribe handles the reply to the
     * messenger. A missing queue or subscription is answered through sendError with code 0 and
     * the error text.
     */
    public void sendSubscriptionRequest(String udn, String serviceId, Messenger messenger, Request request) {
        final SubscriptionQueue queue = getSubscriptionQueue(udn);
        String errorMessage = null;
        if (queue == null) {
            errorMessage = String.format("No subscription queue for \"%s\"", udn);
        } else {
            final Subscription subscription = queue.getSubscription(serviceId);
            if (subscription != null) {
                // The queue's unsubscribe owns the reply, so returning here skips sendError.
                queue.unsubscribe(subscription, this, messenger, request);
                return;
            } else {
                errorMessage = String.format("Subscription does not exists for \"%s\" on device \"%s\"", serviceId, udn);
            }
        }
        sendError(0, errorMessage, request, messenger);
    }

    /**
     * Dropping and resetting the failed queue lets the next ensureSubscriptionQueue build a fresh
     * one.
     */
    @Override
    public void onError(String udn, int errorCode, String errorMessage) {
        removeSubscriptionQueue(udn);
    }

    @Override
    public void onSuccess(String udn) {

    }

    /**
     * The connection is initialised whenever it is not enabled, even when activate is false. If
     * registering returns no sticky intent, the current state is fed to handleConnectivity
     * directly: the active network, or the Wi-Fi network info when none is active.
     */
    public void setConnectivityMonitoring(boolean activate) {
        if (!getNuvoService().getServiceState().isEnabled()) {
            getNuvoService().initConnection();
        }

        if (activate) {
            final Service service = (Service) getNuvoService();
            final Intent intent = service.registerReceiver(connectivityReceiver, new IntentFilter(
                    ConnectivityManager.CONNECTIVITY_ACTION));

            if (intent == null) {
                final ConnectivityManager conMgr = (ConnectivityManager) service
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
                if (activeNetwork == null) {
                    activeNetwork = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                }
                handleConnectivity(activeNetwork);
            }
        }
    }

    /**
     * Lookup and insert happen under one lock, so two threads asking for the same udn share a
     * single entry. The result is never null.
     */
    public DeviceData getOrCreateDeviceData(String udn) {
        synchronized (deviceDataMap) {
            DeviceData deviceData = deviceDataMap.get(udn);
            if (deviceData == null) {
                deviceData = new DeviceData();
                deviceDataMap.put(udn, deviceData);
            }
            return deviceData;
        }
    }

    /**
     * Only the registered client triggers a refresh, only when the service state is STARTED, and
     * the refresh is posted 100 ms later on getHandler's thread.
     */
    @Override
    protected void onClientAdded(final Messenger client) {
        super.onClientAdded(client);

        if (client == getRegisteredClient() && getNuvoService().getServiceState() == NuvoService.ServiceState.STARTED) {
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshClient(client);
                }
            }, 100);
        }

    }

    /**
     * Removing any client resets and forgets every subscription queue.
     */
    @Override
    protected void onClientRemoved(Messenger client) {
        super.onClientRemoved(client);
        boolean loggable = LogUtils.isLoggable(logTag, Log.VERBOSE);
        clearSubscriptionQueues();

    }

    /**
     * The order is fixed: cached data is dropped, the removed event goes out, then the device's
     * queue is reset.
     */
    public void deviceRemoved(final NuvoService.DeviceWrapper wrapper) {
        if (LogUtils.isLoggable(logTag, Log.VERBOSE)) {
            final String message = String.format("deviceRemoved: %s (%s)", wrapper.getSerialNumber(),
                    wrapper.getFriendlyName());
        }

        removeDeviceData(wrapper.getSerialNumber());
        createAndSend(DeviceRemovedEvent.class, wrapper, null);
        removeSubscriptionQueue(wrapper.getSerialNumber().toString());
    }

    /**
     * Lookup and removal take the lock separately, and reset runs after the lock is released.
     */
    public void removeSubscriptionQueue(String udn) {
        final SubscriptionQueue queue = getSubscriptionQueue(udn);
        synchronized (subscriptionQueues) {
            subscriptionQueues.remove(udn);
        }
        if (queue != null) {
            queue.reset(this);
        }
    }

    /**
     * deactivate true requires connectivityReceiver to be registered, because that unregister call
     * has no catch. The supplicant receiver and the connection are always torn down.
     */
    public void stopConnectivityMonitoring(boolean deactivate) {
        if (deactivate) {
            final Service service = (Service) getNuvoService();
            service.unregisterReceiver(connectivityReceiver);
        }

        try {
            final Service service = getService();
            service.unregisterReceiver(supplicantStateReceiver);
        } catch (IllegalArgumentException e) {
            // ignore errors, not registered
        }

        if (getNuvoService().getServiceState().isEnabled()) {
            getNuvoService().uninitConnection();
        }

    }

    public void clearDeviceData() {
        synchronized (deviceDataMap) {
            deviceDataMap.clear();
        }
    }

    /**
     * The queues are snapshotted and the map cleared under one lock; reset then runs on the
     * snapshot outside it.
     */
    public void clearSubscriptionQueues() {
        final Collection<SubscriptionQueue> queues;
        synchronized (subscriptionQueues) {
            queues = new ArrayList<SubscriptionQueue>(subscriptionQueues.values());
            subscriptionQueues.clear();
        }
        for (SubscriptionQueue queue : queues) {
            queue.reset(this);
        }
    }

    public SubscriptionQueue getSubscriptionQueue(String udn) {
        synchronized (subscriptionQueues) {
            return subscriptionQueues.get(udn);
        }
    }

    /**
     * The order is: reset all queues, replay cleared and found events to the client, then start a
     * new search for every device type.
     */
    public void refreshClient(Messenger client) {
        if (LogUtils.isLoggable(logTag, Log.VERBOSE)) {
            String message = "refreshClient: messenger=" + client;
        }
        clearSubscriptionQueues();
        refreshDevices(client);
        refreshAllDevices();
    }

    /**
     * Only a log string is built; no event is sent for device updates.
     */
    public void deviceUpdated(final NuvoService.DeviceWrapper device) {
        if (LogUtils.isLoggable(logTag, Log.VERBOSE)) {
            final String message = String.format("deviceUpdated: %s (%s)", device.getSerialNumber(),
                    device.getFriendlyName());
        }

    }

    public NuvoService getNuvoService() {
        return (NuvoService) getService();
    }

    /**
     * Stays false from a sleep timeout until the next background-timer end broadcast.
     */
    public boolean isActive() {
        return active;
    }

    /**
     * The background-timer receiver uses the service's LocalBroadcastManager instance and the
     * system-member receiver the application's. Until this runs, neither the sleep timer nor
     * inject and clear react to broadcasts.
     */
    public void registerReceivers() {
        IntentFilter backgroundTimerIntentFilter = new IntentFilter();
        backgroundTimerIntentFilter.addAction("NuvoApplication.backgroundTimer.start");
        backgroundTimerIntentFilter.addAction("NuvoApplication.backgroundTimer.end");
        LocalBroadcastManager.getInstance(getService()).registerReceiver(backgroundTimerReceiver,
                backgroundTimerIntentFilter);

        IntentFilter systemMemberIntentFilter = new IntentFilter();
        systemMemberIntentFilter.addAction("NuvoApplication.systemMember.clear");
        systemMemberIntentFilter.addAction("NuvoApplication.systemMember.inject");
        LocalBroadcastManager.getInstance(getService().getApplication()).registerReceiver(systemMemberReceiver,
                systemMemberIntentFilter);
    }

    public void unregisterReceivers() {
        LocalBroadcastManager.getInstance(getService()).unregisterReceiver(backgroundTimerReceiver);
        LocalBroadcastManager.getInstance(getService()).unregisterReceiver(systemMemberReceiver);
    }

    /**
     * Converts seconds to milliseconds in int arithmetic, so 60 gives 60000. Expirations above
     * 2147483 seconds overflow.
     */
    private int getSleepTimeoutMs() {
        return NuvoApplication.getInstance().getWifiLockExpiration() * 1000;
    }

    public void startSleepCheckTimer() {
        sleepCheckTimer.start();
    }

    /**
     * Issues one searchDevices call per urn in DeviceType.DEVICE_ALL.urns.
     */
    public void refreshAllDevices() {
        for (String urn : DeviceType.DEVICE_ALL.urns) {
            getNuvoService().searchDevices(urn);
        }
    }

}
