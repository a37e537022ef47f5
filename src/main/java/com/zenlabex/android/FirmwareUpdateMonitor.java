/*
 * Tracks which zones and gateways have come back from a firmware install. startUpdate fills
 * pendingDevices with the connected zones and registered gateways, keyed by lowercased id or UDN,
 * and then subscribes this object to service events. beginUpdate sends the install request.
 * onEvent drops each device whose update event shows no update in progress. hasFinishedUpdating
 * becomes true once the request has been sent and the map is empty, and finishUpdate unsubscribes.
 * If beginUpdate runs while the map is still empty, hasFinishedUpdating returns true at once.
 */
package com.zenlabex.android;

import android.text.TextUtils;
import android.util.Log;

import com.zenlabex.android.gateway.Gateway;
import com.zenlabex.android.service.Event;
import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.client.NuvoServiceClient;
import com.zenlabex.android.service.client.ServiceClient;
import com.zenlabex.android.service.events.upnp.DeviceRemovedEvent;
import com.zenlabex.android.service.events.upnp.DeviceFoundEvent;
import com.zenlabex.android.service.events.upnp.DeviceUpdatedEvent;
import com.zenlabex.android.service.events.upnp.UpnpEvent;
import com.zenlabex.android.utils.LogUtils;
import com.zenlabex.android.zones.Zone;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class FirmwareUpdateMonitor implements ServiceClient.CommandListener {
    private static final String TAG = LogUtils.tagFor(FirmwareUpdateMonitor.class);

    /**
     * Makes onEvent receive service-hub events; finishUpdate undoes this through
     * unregisterListener.
     */
    private void registerListener() {
        NuvoServiceClient serviceHub = NuvoApplication.getInstance().getServiceHub();
        serviceHub.addListener(this);
    }

    /**
     * Returns null for anything that is neither a Zone nor a Gateway, including the null that
     * remove returns for an absent key.
     */
    private String describe(Object deviceWithUdn) {
        String rv = null;

        if(deviceWithUdn instanceof Zone) {
            Zone zone = (Zone)deviceWithUdn;
            rv = String.format("Zone %s, name=%s", zone.getId(), zone.getTitle());
        } else if (deviceWithUdn instanceof Gateway) {
            Gateway gateway = (Gateway)deviceWithUdn;
            rv = String.format("Gateway %s, name=%s", gateway.getUdn(), gateway.getName());
        }

        return rv;
    }

    /**
     * Lowercases the key so it matches the keys stored by startMonitoring; removing a key that
     * isn't present changes nothing.
     */
    private void removePending(String normUdn) {
        normUdn = normUdn.toLowerCase();
        Object removed = pendingDevices.remove(normUdn);
        if(LogUtils.isLoggable(TAG, Log.DEBUG)) {
            String message = "Removing "+describe(removed);
        }
    }

    /**
     * Puts each pending device on its own indented line; the result is empty when nothing is
     * pending, and finishUpdate relies on that.
     */
    private String describePending () {
        StringBuilder builder = new StringBuilder();
        for (Object pending:pendingDevices.values()) {
            builder.append("\r\n    ").append(describe(pending));
        }
        return builder.toString();
    }

    /**
     * Clears any earlier run's entries first. If a gateway UDN equals a zone id once lowercased,
     * the gateway entry replaces the zone because gateways are put second.
     */
    private void startMonitoring() {
        NuvoServiceClient serviceHub = NuvoApplication.getInstance().getServiceHub();

        pendingDevices.clear();

        for(Zone zone: serviceHub.getZoneManager().getConnectedZones()) {
            pendingDevices.put(zone.getId().toLowerCase(), zone);
        }
        for(int i=0; i<serviceHub.getGatewayRegistry().size(); ++i) {
            Gateway gateway = serviceHub.getGatewayRegistry().gatewayAt(i);
            pendingDevices.put(gateway.getUdn().toLowerCase(), gateway);
        }

        if(LogUtils.isLoggable(TAG, Log.DEBUG)) {
            String message = "Starting FW update, zones and gateways to monitor: "+describePending();
        }
    }

    private void unregisterListener() {
        NuvoServiceClient serviceHub = NuvoApplication.getInstance().getServiceHub();
        serviceHub.removeListener(this);
    }

    /**
     * Nothing in this class sets this back to false, so later beginUpdate calls on the same
     * instance send nothing.
     */
    private boolean installing = false;
    /**
     * Sends the install request at most once per instance; the set of devices to watch comes from
     * startUpdate, not from here.
     */
    public void beginUpdate() {
        if (!installing) {
            installing = true;

            NuvoServiceClient serviceHub = NuvoApplication.getInstance().getServiceHub();
            Request installFirmwareUpdateMessage = serviceHub.getRequestFactory().createInstallFirmwareUpdateRequest();
            serviceHub.sendRequest(installFirmwareUpdateMessage);
            LogUtils.isLoggable(TAG, Log.DEBUG);
        }
    }


    /**
     * Holds Zone or Gateway values under lowercased keys; startMonitoring, onEvent and the two
     * getters all share it.
     */
    private final Map<String, Object> pendingDevices = new HashMap<>();
    /**
     * Builds a new list of the gateways still pending, so changing the result does not touch the
     * map.
     */
    public Collection<Gateway> getGateways() {
        Collection<Gateway> gateways = new ArrayList<>();
        for (Object o: pendingDevices.values()) {
            if(o instanceof Gateway) {
                gateways.add((Gateway)o);
            }
        }
        return gateways;
    }

    /**
     * Builds a new list of the zones still pending, in the same way as getGateways.
     */
    public Collection<Zone> getZones() {
        Collection<Zone> zones = new ArrayList<>();
        for (Object o: pendingDevices.values()) {
            if(o instanceof Zone) {
                zones.add((Zone)o);
            }
        }
        return zones;
    }



    @Override
    public void onEvent(Event response) {
        // Non-UPnP events are ignored, and so are update events for keys that are not pending.
        if(response instanceof UpnpEvent) {
            UpnpEvent upnpEvent = (UpnpEvent)response;
            // Lowercased to match the map keys.
            String normUdn = upnpEvent.getUdn().toLowerCase();
            if(response instanceof DeviceUpdatedEvent) {
                if(pendingDevices.containsKey(normUdn)) {
                    if(LogUtils.isLoggable(TAG, Log.DEBUG)) {
                        String message = "DeviceUpdatedEvent: "+normUdn;
                    }

                    if(LogUtils.isLoggable(TAG, Log.DEBUG)) {
                        String message = "Pending devices before DeviceUpdatedEvent: "+describePending();
                    }

                    // Only an active zone whose update state is NONE, or a gateway that reports
                    // the update state none, leaves the set. Otherwise it stays pending until a
                    // later update event.
                    Zone zone = NuvoApplication.getInstance().getServiceHub().getZoneManager().getZoneByUdn(normUdn);
                    // A UDN that is not a known zone is treated as a gateway, and its state is
                    // read from the event's GatewayConfig1 UpdateState value.
                    if(zone == null) {
                        String state = upnpEvent.getZoneString("urn:nuvotechnologies-com:serviceId:GatewayConfig1", "UpdateState");
                        if(Zone.parseUpdateState(state).state == Zone.UpdateState.NONE) {
                            removePending(normUdn);
                        }
                    } else if(zone.isActive()) {
                        // A device counts as updated once it is active again with no update in progress
                        if(zone.fetchUpdateState().state == Zone.UpdateState.NONE) {
                            removePending(normUdn);
                        }
                    }

                    if(LogUtils.isLoggable(TAG, Log.DEBUG)) {
                        String message = "Pending devices after DeviceUpdatedEvent: "+describePending();
                    }
                }
            } else if (response instanceof DeviceFoundEvent) {
                // Found and removed events are only logged and never change the map, so a device
                // that disappears stays pending.
                if(LogUtils.isLoggable(TAG, Log.DEBUG)) {
                    String message = "DeviceAddedEvent: "+normUdn;
                }
            } else if (response instanceof DeviceRemovedEvent) {
                if(LogUtils.isLoggable(TAG, Log.DEBUG)) {
                    String message = "DeviceRemovedEvent: "+normUdn;
                }
            }
        }
    }

    public boolean hasFinishedUpdating() {
        // Both conditions are needed: an empty map before the install request gives false.
        boolean rv = installing && pendingDevices.isEmpty() ? true:false;
        if(LogUtils.isLoggable(TAG, Log.VERBOSE)) {
            String.format("hasFinishedUpdating: rv=%b, mInInstallState=%b, mPendingDevices.size()=%d", rv, installing, pendingDevices.size());
        }
        return rv;
    }

    /**
     * Fills the map before subscribing, so events delivered to onEvent always find the snapshot in
     * place.
     */
    public void startUpdate() {
        startMonitoring();
        registerListener();
    }

    /**
     * Leaves the map as it is; any entries still there are listed as devices that never reported
     * finishing.
     */
    public void finishUpdate() {
        unregisterListener();
        String missingDevices = describePending();
        if(!TextUtils.isEmpty(missingDevices)) {
            String message = "Ending FW update with errors, missing devices: "+missingDevices;
        } else {
            LogUtils.isLoggable(TAG, Log.DEBUG);
        }
    }
}
