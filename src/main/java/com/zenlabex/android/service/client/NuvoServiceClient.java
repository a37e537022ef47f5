/*
 * Client side of the Nuvo UPnP service. It binds to PlatinumService and pushes the media-server
 * setting once connected. On activation it fetches the active music services and the system
 * members. The services list is kept in memory and mirrored to a private SharedPreferences file,
 * so a failed fetch can fall back to the last saved list. The member fetch compares members
 * against the ZoneManager's master-eligible zones and broadcasts inject or clear intents for the
 * differences. The zone, group and gateway managers exist from construction but are registered
 * only after connect succeeds.
 */
package com.zenlabex.android.service.client;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.zenlabex.android.MusicServiceCatalog;
import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.SystemMembersManager;
import com.zenlabex.android.gateway.GatewayRegistry;
import com.zenlabex.android.grouping.GroupManager;
import com.zenlabex.android.service.events.upnp.RequestFactory;
import com.zenlabex.android.service.events.upnp.QueryResponseEntry;
import com.zenlabex.android.upnp.NuvoServiceHelper;
import com.zenlabex.android.upnp.platinum.PlatinumService;
import com.zenlabex.android.utils.LogUtils;
import com.zenlabex.android.zones.ContainerInfo;
import com.zenlabex.android.zones.Zone;
import com.zenlabex.android.zones.ZoneManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NuvoServiceClient extends ServiceClient implements ZoneManager.ZoneListener {
    private static final String TAG4 = LogUtils.truncateTag("NuvoClient");

    private ZoneManager zoneManager = new ZoneManager ();
    private GroupManager groupManager = new GroupManager();
    private GatewayRegistry gatewayRegistry = new GatewayRegistry();

    /**
     * Last value pushed to the service. It starts false, so a first call with false sends nothing.
     */
    private boolean mediaServerEnabled;

    /**
     * Null until a fetch returns or the saved list is loaded. A successful fetch replaces the list
     * object instead of filling it.
     */
    private ArrayList<QueryResponseEntry> activeServices;
    private ArrayList<QueryResponseEntry> activeZones;

    /**
     * Keeps fetches from overlapping. Each flag is set before its asynchronous call and cleared
     * only in that call's onResult or onError.
     */
    private boolean servicesFetchInProgress = false;
    private boolean zonesFetchInProgress = false;

    private void sendActiveServicesChanged() {
        Intent intent = new Intent();
        intent.setAction("nuvo.active_services.changed");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    /**
     * Rebuilds the cache from every value in the saved preference file, each cast to String and
     * parsed as a QueryResponseEntry. The order follows the map's iteration rather than the
     * numeric keys, so the saved order is not guaranteed to return.
     */
    private void loadActiveServices() {

        if (activeServices == null) {
            activeServices = new ArrayList<QueryResponseEntry>();
        }
        activeServices.clear();

        SharedPreferences preferences = NuvoApplication.getInstance().getSharedPreferences("NuVoApplication.activeServices", Context.MODE_PRIVATE);
        Map<String, ?> entries = preferences.getAll();
        for (String key : entries.keySet()) {
            String value = (String) entries.get(key);
            QueryResponseEntry entry = new QueryResponseEntry(value);
            activeServices.add(entry);
        }
    }

    private void saveActiveServices() {
        // An empty list clears the saved entries. Keys are "0" to "n-1", and existing keys are
        // cleared first.
        if (activeServices != null) {
            SharedPreferences.Editor editor = NuvoApplication.getInstance().getSharedPreferences("NuVoApplication.activeServices", Context.MODE_PRIVATE).edit();
            editor.clear();
            int counter = 0;
            for (QueryResponseEntry serviceEntry : activeServices) {
                editor.putString(String.valueOf(counter), serviceEntry.getDidlXml());
                counter++;
            }
            // commit writes the preference file synchronously on the calling thread.
            editor.commit();
        }
    }

    /**
     * Strips a leading "memberId-" and pads a bare 12-character id into UUID form. For example,
     * "memberId-0011223344AB" becomes "00000000-0000-0000-0000-0011223344AB". Ids of any other
     * length come back with only the prefix removed.
     */
    public String normalizeMemberId(String memberId) {
        String prefix = "memberId-";
        if (memberId.startsWith(prefix)) {
            memberId = memberId.substring(prefix.length());
        }
        if (memberId.length()==12) {
            memberId = "00000000-0000-0000-0000-" + memberId;
        }
        return memberId;
    }

//
// ServiceClient Extensions
//

    public NuvoServiceClient() {
    }

    @Override
    public void initialize(Context context) {
        super.initialize(context);
    }

    /**
     * A command is sent only when the value changes. The field is updated even when sendRequest
     * returns false, so a later call with the same value sends nothing.
     */
    public void setMediaServerEnabled(boolean value) {
        if (mediaServerEnabled != value) {
            mediaServerEnabled = value;
            MediaServerCommand command = new MediaServerCommand();
            command.setMediaServerEnabled(mediaServerEnabled);
            sendRequest(command);
        }
    }

    @Override
    public synchronized boolean connect() {
        boolean result = super.connect();
        // Registration happens only when binding started, and each successful call repeats all
        // four registrations.
        if (result) {
            LogUtils.isLoggable(TAG4, Log.VERBOSE);
            zoneManager.register(this);
            zoneManager.addActiveListener(this);
            groupManager.registerWith(this);
            gatewayRegistry.registerWith(this);
        }
        return result;
    }

    @Override
    public void onActivate() {
        fetchActiveServices();
        fetchActiveZones();
    }

    @Override
    public void onDeactivate() {
    }

    @Override
    protected Intent createServiceIntent() {
        return new Intent(getContext(), PlatinumService.class);
    }

    @Override
    protected void onConnected() {
        // In ServiceClient this runs after the RegisterRequest has been sent, so the media-server
        // command reaches the service after registration.
        super.onConnected();
        setMediaServerEnabled(NuvoApplication.getInstance().isMediaServerEnabled());
    }

    public GatewayRegistry getGatewayRegistry(){
        return gatewayRegistry;
    }

    public GroupManager getGroupManager(){
        return groupManager;
    }

    public RequestFactory getRequestFactory() {
        return NuvoServiceHelper.getRequestFactory();
    }

    public ZoneManager getZoneManager(){
        return zoneManager;
    }

    /**
     * The active zone list last fetched by fetchActiveZones, or null before the first fetch.
     */
    public ArrayList<QueryResponseEntry> getCachedZones() {
        return activeZones;
    }

    /**
     * On success the fetched list replaces the cache, is saved, and is handed to
     * MusicServiceCatalog before the change broadcast. On error the saved list is loaded only if
     * the cache is null or empty, so a non-empty in-memory list takes precedence over the file.
     */
    public void fetchActiveServices() {
        if (!Zone.isComplete(getZoneManager().getMasterZone())) return;
        if (servicesFetchInProgress) return;

        servicesFetchInProgress = true;
        MusicServiceCatalog.addService(getContext(), new MusicServiceCatalog.ServiceListener() {
            @Override
            public void onResult(ArrayList<QueryResponseEntry> services) {
                activeServices = services;
                saveActiveServices();
                servicesFetchInProgress = false;
                MusicServiceCatalog.replaceServices(activeServices);
                sendActiveServicesChanged();
            }

            @Override
            public void onError(String errorDescription) {
                String message = "Error occured while receiving Active Services: " + errorDescription;
                servicesFetchInProgress = false;
                if (activeServices == null || activeServices.isEmpty()) {
                    loadActiveServices();
                }
                // The change broadcast goes out on both paths, so listeners refresh whether or not
                // the fetch succeeded.
                MusicServiceCatalog.replaceServices(activeServices);
                sendActiveServicesChanged();
            }
        });
    }

    /**
     * Reconciles fetched system members against master-eligible zones. Members without a matching
     * zone are broadcast for injection, and zones left without a member are broadcast for
     * clearing.
     */
    public void fetchActiveZones() {
        if (!Zone.isComplete(getZoneManager().getMasterZone())) return;
        if (zonesFetchInProgress) return;
        zonesFetchInProgress = true;

        SystemMembersManager.loadMembers(getContext(), new SystemMembersManager.MembersListener() {
            @Override
            public void onResult(ArrayList<QueryResponseEntry> result) {
                activeZones = result;
                zonesFetchInProgress = false;
                SystemMembersManager.updateMembers(activeZones);

                // Matched zones are removed from this list in place, so it must support remove.
                // Whatever remains after the loop is the zones with no member.
                List<Zone> zones = zoneManager.getMasterEligibleZones();
                ArrayList<ContainerInfo> members = SystemMembersManager.getMembers();
                for (ContainerInfo m : members) {
                    // Matching uses the raw ids; normalizeMemberId is applied only to the
                    // broadcast extras. For example, 3 members and 5 zones with 2 matches give 1
                    // inject broadcast and 3 clear broadcasts.
                    int foundIndex = -1;
                    for (int i = 0; i < zones.size(); i++) {
                        Zone zone = zones.get(i);
                        if (zone.getMemberId().equals(m.getId())) {
                            foundIndex = i;
                            break;
                        }
                    }

                    if (foundIndex == -1) {
                        Intent intent = new Intent();
                        intent.setAction("NuvoApplication.systemMember.inject");
                        intent.putExtra("udn", normalizeMemberId(m.getId()));
                        // The url extra is filled from the member's title.
                        intent.putExtra("url", m.getTitle());
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                        continue;
                    }

                    zones.remove(foundIndex);
                }

                if (zones.size() > 0) {
                    for (int i = 0; i < zones.size(); i++) {
                        Zone zone = zones.get(i);
                        Intent intent = new Intent();
                        intent.setAction("NuvoApplication.systemMember.clear");
                        intent.putExtra("udn", normalizeMemberId(zone.getMemberId()));
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                    }
                }
            }

            @Override
            public void onError(String errorDescription) {
                String message = "Error occured while receiving Active Zones: " + errorDescription;
                // Only the guard is cleared. The cached zones and the zone state stay as they
                // were, and nothing is loaded as a fallback.
                zonesFetchInProgress = false;
            }
        });
    }

    /**
     * Empties the cached lists in place and wipes the saved services file. After this, a failed
     * services fetch has nothing to fall back on.
     */
    public void clearActiveLists() {
        if (activeServices != null) {
            activeServices.clear();
        }
        if (activeZones != null) {
            activeZones.clear();
        }
        SharedPreferences.Editor editor = NuvoApplication.getInstance().getSharedPreferences("NuVoApplication.activeServices", Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.commit();
    }
}
