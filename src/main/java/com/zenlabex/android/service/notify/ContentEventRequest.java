/*
 * Carries one content-change notification from a device in the event bundle and turns it into
 * typed fields. setEvent stores the sender's UDN and the raw JSON text. handleEvent later parses
 * that text into the path, change type, versions and per-row events, so the getters return null or
 * 0 until it has run. matchesZoneAndPath and matchesAnyPath compare the stored UDN and the parsed
 * path against a zone. hasRowChange tells whether an update added or removed rows.
 */
package com.zenlabex.android.service.notify;

import android.text.TextUtils;
import android.util.Log;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.service.Event;
import com.zenlabex.android.utils.LogUtils;
import com.zenlabex.android.zones.Zone;
import com.zenlabex.android.zones.ZoneKey;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A content change event from a device. handleEvent parses the stored JSON into the path, change
 * type, versions and rows.
 */
public class ContentEventRequest extends Event {

    @SuppressWarnings("unused")
    private static final String TAG = LogUtils.tagFor(ContentEventRequest.class);

    /**
     * These fields stay null or 0 until handleEvent runs.
     */
    private ContentEventRequest.ChangeType changeType;
    private String path;
    private RowEvent[] rows = null;
    private int oldVersion;
    private int version;

    /**
     * Stores the device UDN and the JSON of the event.
     * 
     * @param udn The UDN of the device that sent the event
     * @param object The event as JSON
     */
    public void setEvent(String udn, JSONObject object) {
        // A new request ID is taken first. The JSON is then kept as text in the bundle and is
        // parsed only when handleEvent runs.
        super.initializeWithNextId();
        getBundle().putString("device.udn", udn);
        // set the json string
        getBundle().putString("event.json", object.toString());
    }

    /**
     * Change kinds are matched by their wire string, and UNKNOWN is the fallback kind.
     */
    public static enum ChangeType {
        ADD("add"),
        REMOVE("remove"),
        UPDATE("update"),
        RESET("reset"),
        UNKNOWN("");

        String value;

        private ChangeType(String value) {
            this.value = value;
        }

        /**
         * Scans the constants in declaration order and returns the first whose value equals val. A
         * null or unlisted string, such as "move", gives UNKNOWN.
         */
        static ChangeType fromValue(String val) {
            for (int i = 0; i < ChangeType.values().length; i++) {
                if (ChangeType.values()[i].value.equals(val)) {
                    return ChangeType.values()[i];
                }
            }
            return ChangeType.UNKNOWN;
        }
    }

    /**
     * True only when the zone is complete and has a config, its zoneId equals this event's device
     * UDN, and the parsed path equals path. A null parsed path gives false.
     */
    public boolean matchesZoneAndPath(Zone zone, String path) {
        if (Zone.isComplete(zone)) {
            String zoneId;
            ZoneKey config = zone.getConfig();
            if (config != null) {
                zoneId = config.zoneId;
                return (getDeviceUdn().equals(zoneId) && getPath() != null && getPath().equals(path));
            }
        }

        return false;
    }

    /**
     * A null zone skips the zone check, so only paths are compared. Otherwise the zone must be
     * complete and its zoneId must equal the device UDN. Returns true on the first path equal to
     * the parsed path, and false when no paths are given.
     */
    public boolean matchesAnyPath(Zone zone, String... paths) {
        if (zone != null && !Zone.isComplete(zone)) {
            return false;
        }
        if (zone != null) {
            String zoneId;
            ZoneKey config = zone.getConfig();
            if (config != null) {
                zoneId = config.zoneId;
            } else {
                // With no config the zone ID becomes empty, and TextUtils.equals then matches only
                // an empty device UDN.
                zoneId = "";
            }
            if (zoneId == null || !TextUtils.equals(zoneId, getDeviceUdn()))
                return false;
        }
        for (String path : paths) {
            if (getPath() != null && getPath().equals(path))
                return true;
        }
        return false;
    }

    /**
     * One row-level change parsed from a rowsEvents entry: the row index and its change kind.
     */
    public class RowEvent {
        final int index;
        final ChangeType changeType;

        RowEvent(int index, String changeType) {
            this.index = index;
            this.changeType = ChangeType.fromValue(changeType);
        }

        public int getIndex() {
            return index;
        }

        public ChangeType getChangeType() {
            return changeType;
        }

        /**
         * Two rows are equal when the index and the change kind's name match. hashCode uses the
         * same name, so equal rows hash alike.
         */
        @Override
        public boolean equals(Object obj) {
            boolean isEqual = false;
            if (obj instanceof RowEvent) {
                RowEvent other = (RowEvent) obj;
                if (this.index == other.index && this.changeType.toString().equals(other.changeType.toString())) {
                    isEqual = true;
                }
            }
            return isEqual;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 17;
            result = prime * result + index;
            result = prime * result + ((changeType == null) ? 0 : changeType.name().hashCode());
            return result;
        }

        @Override
        public String toString() {
            // Formats the row as value:index, so an ADD at row 2 gives "add:2".
            return String.format("%s:%d", getChangeType().value, getIndex());
        }
    }

    @Override
    public void handleEvent() {
        // When isLyriqBuild is true, an event without a UDN is given the current zone's ID, so the
        // match methods have a UDN to compare.
        if (NuvoApplication.getInstance().isLyriqBuild() && TextUtils.isEmpty(getDeviceUdn())) {
            String zoneId = NuvoApplication.getInstance().getCurrentZone(true).getId();
            getBundle().putString("device.udn", zoneId);
        }
        String json = getBundle().getString("event.json");
        try {
            JSONObject o = new JSONObject(json);
            // The path is optional. Without it, getPath stays null and neither match method
            // succeeds.
            if (o.has("path")) {
                path = o.getString("path");
            }
            // A rowsType event sets the overall change and may carry versions and a row list. The
            // versions are read as strings and converted with Integer.parseInt.
            if (o.has("rowsType")) {
                changeType = ChangeType.fromValue(o.getString("rowsType"));

                if (o.has("rowsVersion")) {
                    version = Integer.parseInt(o.getString("rowsVersion"));
                }
                if (o.has("rowsOldVersion")) {
                    oldVersion = Integer.parseInt(o.getString("rowsOldVersion"));
                }
                if (o.has("rowsEvents")) {
                    JSONArray array = o.getJSONArray("rowsEvents");
                    // The array is sized from the JSON list, so an empty rowsEvents gives a
                    // zero-length array rather than null.
                    rows = new RowEvent[array.length()];

                    for (int i = 0; i < array.length(); i++) {
                        JSONObject rowObj = array.getJSONObject(i);
                        int index = rowObj.getInt("index");
                        String type = rowObj.getString("type");

                        RowEvent event = new RowEvent(index, type);

                        rows[i] = new RowEvent(event.getIndex(), event.getChangeType().value);
                    }
                }
            } else if (o.has("itemType")) {
                // An itemType event sets only the change type. The path may already be set, while
                // the versions stay 0 and rows stays null.
                changeType = ChangeType.fromValue(o.getString("itemType"));
            } else {
                // Neither key is present, so this exception goes to the catch below: the event is
                // only logged and changeType stays null.
                throw new JSONException("Invalid event type");
            }
        } catch (JSONException jsonException) {
            // Parse failures are logged with the raw JSON and not rethrown. Fields set before the
            // failure keep their values.
            String message = "Could not parse json string: " + json;
            Log.w(TAG, message, jsonException);
        }
    }

    public ChangeType getChangeType() {
        return changeType;
    }

    public String getPath() {
        return path;
    }

    public RowEvent[] getRows() {
        return rows;
    }

    public int getOldVersion() {
        return oldVersion;
    }

    public int getVersion() {
        return version;
    }

    public String getDeviceUdn() {
        return getBundle().getString("device.udn");
    }

    /**
     * True only for an UPDATE whose rows include an ADD or a REMOVE. For example, rows [update:3]
     * give false and rows [add:2] give true.
     */
    public boolean hasRowChange() {
        if (getChangeType() == ChangeType.UPDATE) {
            RowEvent[] rows = getRows();
            if (rows != null) {
                for (RowEvent row : rows) {
                    if (row.getChangeType() == ChangeType.ADD || row.getChangeType() == ChangeType.REMOVE) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public String toString() {
        // For example, path /q, update, versions 3 to 4 and one add at row 2 give "/q:update
        // (3->4) rows:[add:2]". The rows part is left out when there are none.
        RowEvent[] rows = getRows();
        return String.format("%s:%s (%d->%d)%s", getPath(),
                (getChangeType() == null ? null : getChangeType().value), getOldVersion(), getVersion(),
                (rows != null && rows.length > 0 ? " rows:" + Arrays.asList(rows) : ""));
    }
}
