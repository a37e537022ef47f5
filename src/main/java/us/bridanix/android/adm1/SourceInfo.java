/*
 * Immutable description of a source, built either from a source JSON object plus an optional
 * status object, or through createSource for a local source bound to a zone. Its query methods
 * consult the application's repository on each call, so results follow the current zones rather
 * than anything stored here. zid decides how zones are found: empty means the zones grouped under
 * sid, set means only that one zone when it has this source selected.
 */
package us.bridanix.android.adm1;

import android.text.TextUtils;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.grouping.ZoneGroup;
import com.zenlabex.android.zones.Zone;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SourceInfo {

    public final String name;
    public final String type;
    public final String upnpId;
    public final String sid;
    public final String zid;
    public final int index;
    public final Boolean connecting;

    private final static Boolean DEFAULT_CONNECTING = false;

    protected SourceInfo(String zid, String name, int index) {
        this.name = name;
        this.type = "";
        this.upnpId = "";
        // Local sources get sid L plus the index, e.g. index 2 gives "L2", the form a zone's
        // source takes when that local input is selected.
        this.sid = String.format("L%d", index);
        this.zid = zid;
        this.index = index;
        this.connecting = DEFAULT_CONNECTING;
    }

    public SourceInfo(JSONObject aSource, JSONObject sourceStatus) throws JSONException {
        // Every key is optional; absent keys give empty strings or index 0, but a present key with
        // an unconvertible value throws JSONException.
        this.name = (aSource.has("Name") ? aSource.getString("Name") : "");
        this.type = (aSource.has("Type") ? aSource.getString("Type") : "");
        this.upnpId = (aSource.has("UPnP ID") ? aSource.getString("UPnP ID") : "");
        this.sid = (aSource.has("SID") ? aSource.getString("SID") : "");
        this.zid = (aSource.has("ZID") ? aSource.getString("ZID") : "");
        this.index = (aSource.has("Index") ? aSource.getInt("Index") : 0);

        if (sourceStatus != null) {
            String ipAddress = (sourceStatus.has("IP Address") ? sourceStatus.getString("IP Address") : "");
            // Connecting defaults to false when status is null or lacks the key.
            connecting = (sourceStatus.has("Connecting") ? sourceStatus.getBoolean("Connecting"): DEFAULT_CONNECTING);
        } else {
            connecting = DEFAULT_CONNECTING;
        }
    }

    public static SourceInfo createSource(String zid, String name, int index) {
        return new ConfiguredSourceInfo(zid, name, index);
    }

    public String getSourceNames() {
        List<String> zoneNames = new ArrayList<String>();
        for (ZoneInfo zone : getZones()) {
            zoneNames.add(zone.name);
        }
        return TextUtils.join(", ", zoneNames);
    }

    public String getDisplayName() {
        // With no name the index is shown instead, e.g. "3".
        return TextUtils.isEmpty(name) ? String.format("%d", index) : name;
    }

    public ZoneGroup getZoneStatus() {
        ZoneGroup group = null;
        // Null is returned when there is no UPnP id or no matching zone is found.
        if (!TextUtils.isEmpty(upnpId)) {
            Zone zone = NuvoApplication.getInstance().findZone(upnpId);
            if (zone != null) {
                group = NuvoApplication.getInstance().getServiceHub().getGroupManager().findNodeForZone(zone);
            }
        }
        return group;
    }

    public List<ZoneInfo> getZones() {
        if (TextUtils.isEmpty(this.zid)) {
            return NuvoApplication.getInstance().getAdmClient().getRepo().getZonesByGroup(sid);
        } else {
            List<ZoneInfo> zones = new ArrayList<ZoneInfo>();
            ZoneInfo zoneInfo = NuvoApplication.getInstance().getAdmClient().getRepo().getZoneById(zid);
            if (TextUtils.equals(zoneInfo.source, this.sid)) {
                zones.add(zoneInfo);
            }
            return zones;
        }
    }

    public boolean isActive() {
        return NuvoApplication.getInstance().getAdmClient().getRepo().hasZonesInGroup(this.sid);
    }

    public boolean isDimmed() {
        return TextUtils.equals("DIM1", type);
    }

    public boolean isGlobal() {
        return TextUtils.equals("GBL1", type);
    }

}
