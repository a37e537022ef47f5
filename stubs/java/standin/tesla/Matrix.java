package standin.tesla;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the LYRIQ audio matrix (ADM) the native ADM client connects to: its password and
 * its zones, sources and groups in the repo shape the app reads, from standin/tesla/matrix.json,
 * kept in memory. The client connects once the app answers the key request with the MD5 of the
 * password; commands (JSON) change the state, and each change is pushed as the whole repo with the
 * packet that tells what changed. Upcalls leave on the control point's event thread.
 */
final class Matrix {
    private final ControlPoint cp;
    private final String password;
    private final String mac;
    /** The repo; guarded by this. */
    private final JSONObject repo;
    private boolean connected;
    private int groups;

    Matrix(ControlPoint cp) {
        this.cp = cp;
        try {
            JSONObject data = new JSONObject(Home.read("matrix.json"));
            password = data.getString("password");
            repo = data.getJSONObject("repo");
            mac = repo.getJSONObject("SystemInfo").getString("MACAddress");
        } catch (JSONException e) {
            throw new IllegalStateException("stand-in data", e);
        }
    }

    private void state(String name) {
        cp.service.onAdmClientStateChanged(name);
    }

    /**
     * Finds the matrix and logs in with the key the app gives for its MAC address, once per
     * connection: a discover while connecting or connected (runs in order on the event thread)
     * does nothing.
     */
    void discover() {
        cp.post(() -> {
            synchronized (this) {
                if (connected) {
                    return;
                }
            }
            state("STATE_DISCOVERING");
            state("STATE_CONNECTING");
            String key = cp.service.onKeyRequest(mac);
            if (!md5(password).equals(key)) {
                synchronized (this) {
                    connected = false;
                }
                state("STATE_AUTH_FAILURE");
                state("STATE_DISCONNECTED");
                return;
            }
            state("STATE_CONNECTED_NO_DATA");
            String snapshot;
            synchronized (this) {
                connected = true;
                snapshot = repo.toString();
            }
            cp.service.onAdmRepoChanged(snapshot, "{\"Service\":\"ReportZonePropertiesUpdated\"}");
            state("STATE_CONNECTED");
        });
    }

    void disconnect() {
        synchronized (this) {
            connected = false;
        }
        cp.post(() -> state("STATE_DISCONNECTED"));
    }

    private static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.ISO_8859_1))) {
                b.append(String.format("%02X", x));
            }
            return b.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- commands

    /**
     * Applies a command; each change is pushed with its packet. Returns null, or the error text
     * when nothing was changed.
     */
    synchronized String command(String raw) {
        List<JSONObject> packets = new ArrayList<>();
        try {
            if (!connected) {
                return "No ADM system is connected";
            }
            JSONObject cmd = new JSONObject(raw);
            String service = cmd.optString("Service");
            switch (service) {
                case "SetZoneProperty":
                    for (boolean apply : new boolean[] {false, true}) {
                        setZoneProperties(ids(cmd, "ZID"), cmd.getJSONObject("PropertyList"), apply);
                    }
                    packets.add(packet("ZonePropertyChanged", cmd, "ZID"));
                    break;
                case "SetSourceProperty":
                    for (boolean apply : new boolean[] {false, true}) {
                        setSourceProperties(ids(cmd, "SID"), cmd.getJSONObject("PropertyList"), apply);
                    }
                    packets.add(packet("SourcePropertyChanged", cmd, "SID"));
                    break;
                case "SetVolumeMult":
                    JSONObject volumes = cmd.getJSONObject("Volume");
                    for (boolean apply : new boolean[] {false, true}) {
                        for (Iterator<String> it = volumes.keys(); it.hasNext(); ) {
                            String zid = it.next();
                            JSONObject props = new JSONObject().put("Volume", volumes.get(zid));
                            setZoneProperties(List.of(zid), props, apply);
                            if (apply) {
                                packets.add(new JSONObject().put("Service", "ZonePropertyChanged").put("ZID", zid).put("PropertyList", props));
                            }
                        }
                    }
                    break;
                case "CreateGroup":
                    packets.add(createGroup(ids(cmd, "ZID"), cmd.getString("Name"), cmd.getInt("Icon")));
                    break;
                default:
                    return "Unknown service: " + service;
            }
        } catch (JSONException | IllegalArgumentException e) {
            return e.getMessage();
        }
        for (JSONObject p : packets) {
            final String snapshot = repo.toString();
            final String packet = p.toString();
            cp.post(() -> cp.service.onAdmRepoChanged(snapshot, packet));
        }
        return null;
    }

    /** The ids under key: one string or an array of them. */
    private static List<String> ids(JSONObject cmd, String key) throws JSONException {
        List<String> ids = new ArrayList<>();
        Object v = cmd.opt(key);
        if (v instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) v).length(); i++) {
                ids.add(((JSONArray) v).getString(i));
            }
        } else if (v instanceof String) {
            ids.add((String) v);
        }
        if (ids.isEmpty()) {
            throw new IllegalArgumentException("No " + key + " given");
        }
        return ids;
    }

    private static JSONObject packet(String service, JSONObject cmd, String key) throws JSONException {
        return new JSONObject().put("Service", service).put(key, cmd.get(key)).put("PropertyList", cmd.get("PropertyList"));
    }

    private static JSONObject entry(JSONArray list, String key, String id) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString(key).equals(id)) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    /** Checks the properties of the zones, and sets them if apply (after a check of all). */
    private void setZoneProperties(List<String> zids, JSONObject props, boolean apply) throws JSONException {
        JSONArray zones = repo.getJSONArray("ZoneList");
        for (String zid : zids) {
            JSONObject zone = entry(zones, "ZID", zid);
            if (zone == null) {
                throw new IllegalArgumentException("Unknown zone: " + zid);
            }
            JSONObject status = repo.getJSONObject("ZonePropertyList").getJSONObject(zid);
            for (Iterator<String> it = props.keys(); it.hasNext(); ) {
                String name = it.next();
                Object v = props.get(name);
                boolean ok;
                switch (name) {
                    case "Power":
                    case "Mute":
                    case "DND":
                        ok = v instanceof Boolean;
                        break;
                    case "Volume":
                        ok = v instanceof Integer && (Integer) v >= 0 && (Integer) v <= 100;
                        break;
                    case "Name":
                        ok = v instanceof String && !((String) v).isEmpty();
                        break;
                    case "Icon":
                        ok = v instanceof Integer && (Integer) v >= 0 && (Integer) v < cp.home.icons.length();
                        break;
                    case "Source":
                        ok = v instanceof String && isSource(zone, (String) v);
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown zone property: " + name);
                }
                if (!ok) {
                    throw new IllegalArgumentException("Invalid " + name + " for zone " + zid + ": " + v);
                }
                if (apply) {
                    (status.has(name) ? status : zone).put(name, v);
                }
            }
        }
    }

    /** A global source, or one of the zone's own local inputs L1..L<Locals>. */
    private boolean isSource(JSONObject zone, String sid) throws JSONException {
        if (sid.matches("L[1-9][0-9]*")) {
            return Integer.parseInt(sid.substring(1)) <= zone.optInt("Locals");
        }
        return entry(repo.getJSONArray("GlobalSources"), "SID", sid) != null;
    }

    private void setSourceProperties(List<String> sids, JSONObject props, boolean apply) throws JSONException {
        for (String sid : sids) {
            JSONObject source = entry(repo.getJSONArray("GlobalSources"), "SID", sid);
            if (source == null) {
                throw new IllegalArgumentException("Unknown source: " + sid);
            }
            JSONObject status = repo.getJSONObject("SourcePropertyList").getJSONObject(sid);
            for (Iterator<String> it = props.keys(); it.hasNext(); ) {
                String name = it.next();
                Object v = props.get(name);
                JSONObject target = status.has(name) ? status : source;
                if (!target.has(name) || "SID".equals(name) || target.get(name).getClass() != v.getClass()) {
                    throw new IllegalArgumentException("Invalid source property for " + sid + ": " + name);
                }
                if (apply) {
                    target.put(name, v);
                }
            }
        }
    }

    private JSONObject createGroup(List<String> zids, String name, int icon) throws JSONException {
        for (String zid : zids) {
            if (entry(repo.getJSONArray("ZoneList"), "ZID", zid) == null) {
                throw new IllegalArgumentException("Unknown zone: " + zid);
            }
        }
        String gid = "G" + (++groups);
        repo.getJSONArray("GroupZones").put(new JSONObject().put("ZID", gid).put("Name", name).put("Icon", icon)
                .put("Zones", new JSONArray(zids)));
        return new JSONObject().put("Service", "GroupCreated").put("ZID", gid)
                .put("PropertyList", new JSONObject().put("Name", name).put("Icon", icon));
    }
}
