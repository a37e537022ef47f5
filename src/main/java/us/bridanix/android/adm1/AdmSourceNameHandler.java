/*
 * Keeps connected zone titles matched to the display names of global sources whose upnpId equals
 * the zone id. Two triggers feed it. globals_changed broadcasts whose PropertyList has Name go
 * through handleSource, and UPnP events on a zone's Title or Active key go through handleZone.
 * register also runs syncZones once over all connected zones. Both paths end in applyZoneName,
 * which sends an update request with this object as the response callback. The registered flag
 * makes repeated register or unregister calls do nothing.
 */
package us.bridanix.android.adm1;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.service.Event;
import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.Response;
import com.zenlabex.android.service.client.NuvoServiceClient;
import com.zenlabex.android.service.client.ServiceClient;
import com.zenlabex.android.service.property.Property;
import com.zenlabex.android.service.property.UpdateObjectResponse;
import com.zenlabex.android.service.property.StringProperty;
import com.zenlabex.android.service.events.upnp.ErrorEvent;
import com.zenlabex.android.service.events.upnp.UpnpEvent;
import com.zenlabex.android.utils.LogUtils;
import com.zenlabex.android.zones.Zone;

import com.zenlabex.android.debug.check.Assertions;

import java.util.Iterator;

import org.json.JSONObject;

public class AdmSourceNameHandler extends AdmRepoPacketReceiver implements ServiceClient.CommandListener, ServiceClient.ResponseCallback {
    private static final String TAG = LogUtils.tagFor(AdmSourceNameHandler.class);
    /**
     * Keys for the ZoneService Title and Active variables; onEvent ignores UPnP events on any
     * other key.
     */
    private static final String titleKey = Zone.composeKey("urn:upnp-org:serviceId:ZoneService", "Title");
    private static final String activeKey = Zone.composeKey("urn:upnp-org:serviceId:ZoneService", "Active");
    private boolean registered = false;

    /**
     * Callers must pass a complete, active zone with an id, plus a source with a upnpId; the
     * assertions check this.
     */
    private void applyZoneName(Zone zone, SourceInfo sourceInfo) {
        String message = "handle(zone, source): " + zone + ", " + sourceInfo;
        Assertions.assertTrue(Zone.isComplete(zone));
        Assertions.assertFalse(TextUtils.isEmpty(zone.getId()));
        Assertions.assertTrue(zone.isActive());
        Assertions.assertNotNull(sourceInfo);
        Assertions.assertFalse(TextUtils.isEmpty(sourceInfo.upnpId));
        String title = zone.getTitle();
        String displayName = sourceInfo.getDisplayName();
        // Skips when the title is empty or already equals the display name. For example, title
        // "Kitchen" with display name "Kitchen" sends nothing.
        if (TextUtils.isEmpty(title) || TextUtils.equals(title, displayName)) {
            return;
        }
        try {
            NuvoServiceClient serviceHub = NuvoApplication.getInstance().getServiceHub();
            // Sets /nuvo/deviceName to the display name, passing the current title as the second
            // property.
            Request request = serviceHub.getRequestFactory().updateObjectRequest(zone.getId(), "/nuvo/deviceName", new StringProperty(displayName), new StringProperty(title));
            // The callback is registered before the request is sent, so the reply is routed to
            // onResponse.
            serviceHub.addCallback(request, this);
            serviceHub.sendRequest(request);
            String.format("Changing zone (%s) name from \"%s\" to \"%s\", request=%s", zone.getId(), title, displayName, request);
        } catch (Property.ValueException e) {
            String failure = "Could not send new zone name: " + zone + ", source: " + sourceInfo;
        }
    }

    private void handleSource(SourceInfo sourceInfo) {
        String message = "handle(source): " + sourceInfo;
        if (sourceInfo == null || TextUtils.isEmpty(sourceInfo.upnpId)) {
            String failure = "Invalid source or UPNP_ID for source: " + sourceInfo;
            return;
        }
        // Only the first active connected zone whose id equals the source's upnpId is renamed, and
        // the scan stops there.
        Iterator<Zone> it = NuvoApplication.getInstance().getServiceHub().getZoneManager().getConnectedZones().iterator();
        while (true) {
            if (!it.hasNext()) {
                return;
            }
            Zone next = it.next();
            if (next.isActive() && TextUtils.equals(sourceInfo.upnpId, next.getId())) {
                applyZoneName(next, sourceInfo);
                return;
            }
        }
    }

    private void handleZone(Zone zone) {
        String message = "handle(zone): " + zone;
        if (!Zone.isComplete(zone) || TextUtils.isEmpty(zone.getId()) || !zone.isActive()) {
            String failure = "Invalid zone/id/state for zone: " + zone;
            return;
        }
        // Same matching rule from the zone side: the first global source whose upnpId equals the
        // zone id supplies the name.
        Iterator<SourceInfo> it = NuvoApplication.getInstance().getAdmClient().getRepo().getSourcesById().values().iterator();
        while (true) {
            if (!it.hasNext()) {
                return;
            }
            SourceInfo next = it.next();
            if (TextUtils.equals(next.upnpId, zone.getId())) {
                applyZoneName(zone, next);
                return;
            }
        }
    }

    private void syncZones() {
        Iterator<Zone> it = NuvoApplication.getInstance().getServiceHub().getZoneManager().getConnectedZones().iterator();
        while (it.hasNext()) {
            handleZone(it.next());
        }
    }

    @Override
    public void onError() {
    }

    public void register(Context context) {
        if (isRegistered()) {
            return;
        }
        // Listens only for globals_changed, which AdmRepo sends when global sources or their
        // properties change.
        LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter("us.bridanix.android.adm1.globals_changed"));
        NuvoApplication.getInstance().getServiceHub().addListener((ServiceClient.CommandListener) this);
        // The initial pass covers zones that were already connected when registration happened.
        syncZones();
        this.registered = true;
    }

    @Override
    public void handlePacket(Context context, Intent intent, JSONObject packet) {
        // Only packets whose PropertyList contains Name are handled. A missing SID becomes an
        // empty string passed to getSource, and handleSource rejects a null result.
        if (hasProperty(packet, "Name")) {
            if (LogUtils.isLoggable(TAG, 2)) {
                String message = "onReceive: " + packet;
            }
            handleSource(NuvoApplication.getInstance().getAdmClient().getRepo().getSource(packet.optString("SID")));
        }
    }

    @Override
    public void onEvent(Event event) {
        if (!UpnpEvent.matchesAnyKey(event, null, titleKey, activeKey)) {
            return;
        }
        UpnpEvent upnpEvent = (UpnpEvent) event;
        if (LogUtils.isLoggable(TAG, 2)) {
            String message = "onEvent: " + upnpEvent;
        }
        // The event's UDN is resolved to a zone, and handleZone rejects zones that are incomplete,
        // have no id or are inactive.
        handleZone(NuvoApplication.getInstance().findZone(upnpEvent.getUdn()));
    }

    @Override
    public void onResponse(Response response) {
        StringBuilder sb = new StringBuilder();
        // Three outcomes: ErrorEvent, UpdateObjectResponse as success, and any other response
        // treated as an error.
        if (response instanceof ErrorEvent) {
            sb.append("Error applying zone name: ").append(((ErrorEvent) response).getErrorMessage());
        } else if (response instanceof UpdateObjectResponse) {
            sb.append("Successfully applied zone name: ");
            sb.append(response);
        } else {
            sb.append("Error applying zone name (unknown response): ");
            sb.append(response);
        }
        sb.toString();
    }

    public void unregister(Context context) {
        // Does nothing unless register ran first, so unregistering twice is harmless.
        if (!isRegistered()) {
            return;
        }
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        NuvoApplication.getInstance().getServiceHub().removeListener(this);
        this.registered = false;
    }

    public boolean isRegistered() {
        return this.registered;
    }
}
