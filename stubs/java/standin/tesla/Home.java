package standin.tesla;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the home network the control point sees: the zones and the gateway of
 * standin/tesla/home.json with their state in memory, and what spans several of them (groups,
 * system membership). The lock on this object serialises the devices' actions.
 */
final class Home {
    final ControlPoint cp;
    final JSONObject data;
    final JSONArray icons;
    final List<ZonePlayer> zones = new ArrayList<>();
    final List<Gateway> gateways = new ArrayList<>();
    /** Fixed once built, so the control point's thread reads it without the lock. */
    final Map<String, Device> devices;
    /** X_NUVO_GetQueryID's results (scope, query, class found) by id: any zone browses an id another gave. */
    final Map<String, String[]> searches = new HashMap<>();
    private int groups;

    Home(ControlPoint cp) {
        this.cp = cp;
        Map<String, Device> all = new LinkedHashMap<>();
        try {
            data = new JSONObject(read("home.json"));
            icons = new JSONObject(read("zone-icons.json")).getJSONArray("icons");
            JSONArray z = data.getJSONArray("zones");
            for (int i = 0; i < z.length(); i++) {
                ZonePlayer zone = new ZonePlayer(this, z.getJSONObject(i));
                zones.add(zone);
                all.put(zone.udn, zone);
            }
            JSONArray g = data.getJSONArray("gateways");
            for (int i = 0; i < g.length(); i++) {
                Gateway gw = new Gateway(this, g.getJSONObject(i));
                gateways.add(gw);
                all.put(gw.udn, gw);
            }
        } catch (JSONException e) {
            throw new IllegalStateException("stand-in data", e);
        }
        devices = Collections.unmodifiableMap(all);
    }

    /** A data file of the stand-in, read from the class path (stubs/data). */
    static String read(String name) {
        try (InputStream in = Home.class.getResourceAsStream("/standin/tesla/" + name)) {
            if (in == null) {
                throw new IllegalStateException("missing stand-in data " + name);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    Device byLocation(String url) {
        for (Device d : devices.values()) {
            if (d.location().equals(url)) {
                return d;
            }
        }
        return null;
    }

    void close() {
        for (ZonePlayer z : zones) {
            z.content.close();
        }
    }

    // ---------------------------------------------------------------- groups

    /** The "id" of a zone's MemberGroup or MasterGroup. */
    String groupId(ZonePlayer z, String which) {
        try {
            return new JSONObject(z.var(Device.ZONE_SERVICE, which)).optString("id");
        } catch (JSONException e) {
            return "";
        }
    }

    private static String group(String id, int sortKey) {
        try {
            return new JSONObject().put("id", id).put("sortKey", sortKey).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The zones a memberIDs argument names (a JSON array of member ids or UDNs). */
    private List<ZonePlayer> members(String memberIds) throws UpnpError {
        List<ZonePlayer> list = new ArrayList<>();
        try {
            JSONArray ids = new JSONArray(memberIds);
            for (int i = 0; i < ids.length(); i++) {
                ZonePlayer found = null;
                for (ZonePlayer z : zones) {
                    if (ids.getString(i).equals(z.var(Device.ZONE_SERVICE, "MemberID")) || ids.getString(i).equals(z.udn)) {
                        found = z;
                    }
                }
                if (found == null) {
                    throw UpnpError.invalidArgs("memberIDs: " + ids.getString(i));
                }
                list.add(found);
            }
        } catch (JSONException e) {
            throw UpnpError.invalidArgs("memberIDs");
        }
        return list;
    }

    private int size(String groupId) {
        int n = 0;
        for (ZonePlayer z : zones) {
            n += groupId.equals(groupId(z, "MemberGroup")) ? 1 : 0;
        }
        return n;
    }

    /**
     * Puts a zone into a group (or none). A group it masters stays, also when no zone is left in
     * it: the controller disbands it (GroupDisband). A zone that joins another zone's group plays
     * what that group's master plays, and then each of its changes (ZonePlayer.publishTransport).
     */
    private void join(ZonePlayer z, String groupId) {
        z.publish(Device.ZONE_SERVICE, "MemberGroup", group(groupId, groupId.isEmpty() ? 0 : size(groupId)));
        for (ZonePlayer master : zones) {
            if (master != z && !groupId.isEmpty() && groupId.equals(groupId(master, "MasterGroup"))) {
                z.follow(master);
            }
        }
    }

    String groupCreate(ZonePlayer master, String memberIds) throws UpnpError {
        List<ZonePlayer> members = members(memberIds);
        members.remove(master);
        members.add(0, master);
        String id = "group-" + master.udn.substring(master.udn.length() - 12) + "-" + (++groups);
        String old = groupId(master, "MasterGroup");
        if (!old.isEmpty()) {
            groupDisband(old);
        }
        master.publish(Device.ZONE_SERVICE, "MasterGroup", group(id, 0));
        for (ZonePlayer z : members) {
            join(z, id);
        }
        return id;
    }

    void groupSet(String groupId, String memberIds) throws UpnpError {
        List<ZonePlayer> members = members(memberIds);
        boolean known = groupId.isEmpty();
        for (ZonePlayer z : zones) {
            known |= groupId.equals(groupId(z, "MasterGroup"));
        }
        if (!known) {
            throw UpnpError.invalidArgs("groupID: " + groupId);
        }
        for (ZonePlayer z : members) {
            join(z, groupId);
        }
    }

    void groupDisband(String groupId) throws UpnpError {
        boolean known = false;
        for (ZonePlayer z : zones) {
            if (groupId.equals(groupId(z, "MasterGroup"))) {
                known = true;
                z.publish(Device.ZONE_SERVICE, "MasterGroup", group("", 0));
            }
        }
        if (!known) {
            throw UpnpError.invalidArgs("groupID: " + groupId);
        }
        for (ZonePlayer z : zones) {
            if (groupId.equals(groupId(z, "MemberGroup"))) {
                z.publish(Device.ZONE_SERVICE, "MemberGroup", group("", 0));
            }
        }
    }

    // ---------------------------------------------------------------- system

    String systemCreate(ZonePlayer zone, String gatewayMac) {
        String hex = gatewayMac.replaceAll("[^0-9A-Fa-f]", "").toLowerCase();
        String id = "system-" + (hex.isEmpty() ? zone.udn.substring(zone.udn.length() - 12) : hex);
        systemJoin(zone, id);
        for (Gateway g : gateways) {
            if (!hex.isEmpty() && g.named(hex)) {
                g.systemId = id;
            }
        }
        return id;
    }

    /** The zone joins the system; a player that was waiting to be set up is no longer connecting. */
    void systemJoin(ZonePlayer zone, String systemId) {
        zone.publish(Device.ZONE_SERVICE, "SystemID", systemId, "Connecting", "0");
        systemChanged();
    }

    void configureGateways(ZonePlayer zone, String gatewaysArg) {
        for (Gateway g : gateways) {
            if (g.named(gatewaysArg)) {
                g.systemId = zone.var(Device.ZONE_SERVICE, "SystemID");
            }
        }
    }

    /** Membership changed: every zone's systemMembers:/upnpLocations list is new. */
    void systemChanged() {
        for (ZonePlayer z : zones) {
            z.content.reset(z.content.index.get(Content.MEMBERS));
        }
    }
}
