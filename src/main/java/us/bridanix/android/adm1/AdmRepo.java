/*
 * Keeps an in-memory model of zones, sources, group zones and system info, rebuilt from JSON repo
 * snapshots that arrive as JsonEventCache events through onEvent. updateRepo compares each section
 * with the last one stored and rebuilds only the sections that differ. It sends a local broadcast
 * for each changed section and then a general one, each carrying the packet JSON. Lookups read the
 * maps built by updateZones and updateGlobalSources; ids starting with "Z" are treated as zones
 * and other ids as sources. AdmRepoZone adapts one entry to the Zone type using shared placeholder
 * components.
 */
package us.bridanix.android.adm1;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.zenlabex.android.service.Event;
import com.zenlabex.android.service.client.ServiceClient;
import com.zenlabex.android.utils.LogUtils;
import com.zenlabex.android.zones.AvTransportService;
import com.zenlabex.android.zones.Zone;
import com.zenlabex.android.zones.ZoneDevice;
import com.zenlabex.android.zones.ZoneInfoService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdmRepo implements ServiceClient.CommandListener {
    /**
     * Placeholder components shared by every AdmRepoZone. All three are created together on the
     * first bind, because bindToRepo checks only defaultAudioComponent.
     */
    private static ZoneDevice defaultAudioComponent = null;
    private static AvTransportService defaultStateComponent = null;
    private static ZoneInfoService defaultVolumeComponent = null;
    private static final String TAG = LogUtils.tagFor(AdmRepo.class);
    private final Context context;
    private JSONArray globalSources;
    private JSONArray groupZones;
    private List<ZoneInfo> groupZoneList;
    private JSONObject sourcePropertyList;
    private JSONArray zoneList;
    private JSONObject zonePropertyList;
    /**
     * Powered zones, keyed by the zone's own id when it is local and otherwise by its source id;
     * rebuilt on every zone change.
     */
    private Map<String, List<ZoneInfo>> zonesByGroup;
    /**
     * Zones whose power flag is off. getUngroupedZones returns this list itself, not a copy.
     */
    private List<ZoneInfo> ungroupedZones;
    private JSONObject systemInfo = null;
    /**
     * Insertion-ordered, so getZones returns zones in the order the ZoneList array gives them.
     */
    private LinkedHashMap<String, ZoneInfo> zonesById = new LinkedHashMap<>();
    private LinkedHashMap<String, SourceInfo> sourcesById = new LinkedHashMap<>();

    // Local sources of each zone, keyed by zone id
    private Map<String, List<SourceInfo>> localSourcesByZone = new HashMap<>();

    /**
     * Zone view of one repo entry. Its title is the source name when getSource finds a source for
     * the id, and otherwise an empty string.
     */
    public class AdmRepoZone extends Zone {
        private String zoneName = "";

        public AdmRepoZone(SourceInfo sourceInfo) {
            super(sourceInfo.sid);
            bindToRepo(sourceInfo.sid);
        }

        public AdmRepoZone(ZoneInfo zoneInfo) {
            super(zoneInfo.zid);
            bindToRepo(zoneInfo.zid);
        }

        /**
         * Creates the shared placeholders lazily, then points config, status and updateStatus at
         * them, so every AdmRepoZone holds the same component objects.
         */
        private void bindToRepo(String id) {
            if (AdmRepo.defaultAudioComponent == null) {
                AdmRepo.defaultAudioComponent = new ZoneDevice("");
                AdmRepo.defaultStateComponent = new AvTransportService("");
                AdmRepo.defaultVolumeComponent = new ZoneInfoService("");
            }
            // For a zone id this finds a source only when the zone is local; for any other zone
            // the title stays empty.
            SourceInfo source = AdmRepo.this.getSource(id);
            if (source != null) {
                this.zoneName = source.getSourceNames();
            }
            this.host = "";
            this.udn = "dummy model";
            this.config = AdmRepo.defaultAudioComponent;
            this.status = AdmRepo.defaultStateComponent;
            this.updateStatus = AdmRepo.defaultVolumeComponent;
        }

        @Override
        public String getTitle() {
            return this.zoneName;
        }
    }

    /**
     * Carries the packet as a plain field, not as an intent extra; AdmRepoPacketReceiver reads it
     * back by casting the received intent to this type.
     */
    public static class AdmRepoIntent extends Intent {
        private JSONObject jsonData = null;

        public JSONObject getJsonData() {
            return this.jsonData;
        }

        public void setJsonData(JSONObject jsonData) {
            this.jsonData = jsonData;
        }
    }

    public AdmRepo(Context context) {
        this.groupZoneList = new ArrayList<>();
        this.zonesByGroup = new HashMap<>();
        this.ungroupedZones = new ArrayList<>();
        this.context = context;
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process see these
     * actions.
     */
    private void sendBroadcast(String action, JSONObject packet) {
        AdmRepoIntent admRepoIntent = new AdmRepoIntent();
        admRepoIntent.setAction(action);
        admRepoIntent.setJsonData(packet);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(admRepoIntent);
    }

    /**
     * Checks sections in a fixed order: system info, zones, global sources, group zones. Every
     * changed section except group zones has its own broadcast, and the general changed broadcast
     * goes out last if any section changed. A missing key throws JSONException before later
     * sections are checked, so earlier broadcasts may already have been sent.
     */
    private void updateRepo(JSONObject repoJson, JSONObject packetJson) throws JSONException {
        String message = "Updating repo with JSON: " + repoJson.toString();
        // changeCount starts at 1 or 0 here. For example, if only zones and group zones differ, it
        // ends at 2 and the general broadcast fires.
        int changeCount = updateSystemInfo(repoJson.getJSONObject("SystemInfo")) ? 1 : 0;
        if (changeCount > 0) {
            sendBroadcast("us.bridanix.android.adm1.system_info_changed", packetJson);
        }
        if (updateZones(repoJson.getJSONArray("ZoneList"), repoJson.getJSONObject("ZonePropertyList"))) {
            changeCount++;
            sendBroadcast("us.bridanix.android.adm1.zones_changed", packetJson);
        }
        if (updateGlobalSources(repoJson.getJSONArray("GlobalSources"), repoJson.getJSONObject("SourcePropertyList"))) {
            changeCount++;
            sendBroadcast("us.bridanix.android.adm1.globals_changed", packetJson);
        }
        if (updateGroupZones(repoJson.getJSONArray("GroupZones"))) {
            changeCount++;
        }
        if (changeCount > 0) {
            sendBroadcast("us.bridanix.android.adm1.changed", packetJson);
        }
    }

    private boolean updateGroupZones(JSONArray groupZones) throws JSONException {
        // A null array, or one equal to the stored array, leaves the group list untouched and
        // reports no change.
        if (groupZones == null || groupZones.equals(this.groupZones)) {
            return false;
        }
        this.groupZoneList.clear();
        for (int i = 0; i < groupZones.length(); i++) {
            // Group zones are built with no property object, unlike regular zones.
            this.groupZoneList.add(new ZoneInfo(groupZones.getJSONObject(i), null));
        }
        this.groupZones = groupZones;
        return true;
    }

    private boolean updateGlobalSources(JSONArray sources, JSONObject properties) throws JSONException {
        // Skips when either part is null, or when both the array and the property object equal the
        // stored ones. A change in just one of them rebuilds every source.
        if (sources == null || properties == null || (sources.equals(this.globalSources) && properties.equals(this.sourcePropertyList))) {
            return false;
        }
        this.sourcesById.clear();
        int length = sources.length();
        for (int i = 0; i < length; i++) {
            JSONObject sourceJson = sources.getJSONObject(i);
            String sid = sourceJson.getString("SID");
            // getJSONObject throws JSONException when the property object has no entry for this
            // SID; that ends the update, and onEvent logs the error.
            SourceInfo sourceInfo = new SourceInfo(sourceJson, properties.getJSONObject(sid));
            this.sourcesById.put(sid, sourceInfo);
        }
        this.globalSources = sources;
        this.sourcePropertyList = properties;
        return true;
    }

    private boolean updateSystemInfo(JSONObject systemInfo) throws JSONException {
        if (systemInfo == null || systemInfo.equals(this.systemInfo)) {
            return false;
        }
        new FirmwareInfo(systemInfo);
        this.systemInfo = systemInfo;
        return true;
    }

    /**
     * Synchronized with getZones, so getZones never copies zonesById while it is being rebuilt.
     */
    private synchronized boolean updateZones(JSONArray zones, JSONObject properties) throws JSONException {
        if (zones == null || properties == null || (zones.equals(this.zoneList) && properties.equals(this.zonePropertyList))) {
            return false;
        }
        // The four derived collections are cleared and refilled in one pass, so they always
        // describe the same zone list.
        this.zonesById.clear();
        this.zonesByGroup.clear();
        this.ungroupedZones.clear();
        this.localSourcesByZone.clear();
        int length = zones.length();
        for (int i = 0; i < length; i++) {
            JSONObject zoneJson = zones.getJSONObject(i);
            String zid = zoneJson.getString("ZID");
            ZoneInfo zoneInfo = new ZoneInfo(zoneJson, properties.getJSONObject(zid));
            if (zoneInfo.power) {
                // Grouping key: a local zone groups under its own zid, and any other zone under
                // its current source. For example, two powered zones both on source S1 both land
                // in zonesByGroup under "S1".
                String id = zoneInfo.isLocal() ? zoneInfo.zid : zoneInfo.source;
                List<ZoneInfo> list = this.zonesByGroup.get(id);
                if (list == null) {
                    list = new ArrayList<>();
                }
                list.add(zoneInfo);
                this.zonesByGroup.put(id, list);
            } else {
                this.ungroupedZones.add(zoneInfo);
            }
            // Builds one SourceInfo per local input, numbered from 1. For locals = 2 the list
            // holds inputs 1 and 2 at indexes 0 and 1, which is the layout getSource relies on.
            if (zoneInfo.locals > 0) {
                int localCount = zoneInfo.locals;
                ArrayList<SourceInfo> localSources = new ArrayList<>();
                for (int local = 0; local < localCount; local++) {
                    localSources.add(SourceInfo.createSource(zoneInfo.zid, zoneInfo.getLocalName(local + 1), local + 1));
                }
                this.localSourcesByZone.put(zoneInfo.zid, localSources);
            }
            this.zonesById.put(zid, zoneInfo);
        }
        this.zoneList = zones;
        this.zonePropertyList = properties;
        return true;
    }

    public final LinkedHashMap<String, SourceInfo> getSourcesById() {
        return this.sourcesById;
    }

    /**
     * Returns a fresh copy, empty when the group has no powered zones, so callers can change it
     * freely.
     */
    public List<ZoneInfo> getZonesByGroup(String group) {
        ArrayList<ZoneInfo> result = new ArrayList<>();
        List<ZoneInfo> list = this.zonesByGroup.get(group);
        if (list != null) {
            result.addAll(list);
        }
        return result;
    }

    public List<SourceInfo> getSourcesForZone(ZoneInfo zoneInfo) {
        List<SourceInfo> list = this.localSourcesByZone.get(zoneInfo.zid);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    @Override
    public void onEvent(Event event) {
        // Only JsonEventCache events carry repo data; other events are ignored. A JSON error is
        // logged, and sections updated before the failure keep their new values.
        if (event instanceof JsonEventCache) {
            JsonEventCache jsonEventCache = (JsonEventCache) event;
            try {
                updateRepo(jsonEventCache.getRepoJson(), jsonEventCache.getPacketJson());
            } catch (JSONException e) {
                String message = "Repo update failed with JSONException: " + e.getMessage();
                Log.e(TAG, message, e);
            }
        }
    }

    public List<ZoneInfo> getUngroupedZones() {
        return this.ungroupedZones;
    }

    public SourceInfo getSource(String id) {
        SourceInfo sourceInfo = null;
        // A null id also takes this branch and finds nothing, because sources are stored under the
        // non-null SID strings.
        if (id == null || !id.startsWith("Z")) {
            sourceInfo = this.sourcesById.get(id);
        } else {
            ZoneInfo zoneInfo = this.zonesById.get(id);
            if (zoneInfo != null && zoneInfo.isLocal()) {
                List<SourceInfo> list = this.localSourcesByZone.get(id);
                try {
                    // Picks the local source by zone number minus one; zone number 2 selects index
                    // 1. A number outside the list leaves the result null.
                    sourceInfo = list.get(zoneInfo.getZoneNumber() - 1);
                } catch (IndexOutOfBoundsException e) {
                    String message = "Could not get local for zone: " + e.getMessage();
                }
            }
        }
        return sourceInfo;
    }

    /**
     * Returns a new AdmRepoZone on each call; null for an empty id or for an id missing from the
     * matching map.
     */
    public Zone getZone(String id) {
        AdmRepoZone admRepoZone = null;
        if (!TextUtils.isEmpty(id)) {
            if (id.startsWith("Z")) {
                ZoneInfo zoneInfo = this.zonesById.get(id);
                if (zoneInfo != null) {
                    admRepoZone = new AdmRepoZone(zoneInfo);
                }
            } else {
                SourceInfo sourceInfo = this.sourcesById.get(id);
                if (sourceInfo != null) {
                    admRepoZone = new AdmRepoZone(sourceInfo);
                }
            }
        }
        return admRepoZone;
    }

    /**
     * The copy keeps the ZoneList order.
     */
    public final synchronized Map<String, ZoneInfo> getZones() {
        return new LinkedHashMap<>(this.zonesById);
    }

    public ZoneInfo getZoneById(String id) {
        return this.zonesById.get(id);
    }

    /**
     * Regular zones are checked first. Only on a miss is the group-zone list searched by zid, and
     * the first match wins.
     */
    public ZoneInfo findZone(String id) {
        ZoneInfo zoneById = getZoneById(id);
        if (zoneById == null) {
            Iterator<ZoneInfo> it = this.groupZoneList.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                ZoneInfo next = it.next();
                if (TextUtils.equals(next.zid, id)) {
                    zoneById = next;
                    break;
                }
            }
        }
        return zoneById;
    }

    public boolean hasZonesInGroup(String group) {
        List<ZoneInfo> list = this.zonesByGroup.get(group);
        return list != null && list.size() > 0;
    }
}
