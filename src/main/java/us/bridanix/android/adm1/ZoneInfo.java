/*
 * Snapshot of one zone parsed from a zone JSON object and an optional status object, with helpers
 * that resolve its current source. The source string decides the path: one starting with L names a
 * local input whose number indexes localNames, and any other is looked up as a source in the
 * application's repository.
 */
package us.bridanix.android.adm1;

import android.text.TextUtils;

import com.zenlabex.android.NuvoApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZoneInfo {

    public final String zid;
    public final String name;
    public final int icon;
    public final String source;
    public final int locals;
    public final int volume;
    public final boolean power;
    public final boolean mute;

    private final List<String> localNames = new ArrayList<String>();

    public ZoneInfo(JSONObject aZone, JSONObject aZoneStatus) throws JSONException {
        // ZID is the only required key; without it construction throws JSONException, while other
        // absent keys default to empty or zero.
        this.zid = aZone.getString("ZID");
        this.name = (aZone.has("Name") ? aZone.getString("Name") : "");
        this.icon = (aZone.has("Icon") ? aZone.getInt("Icon") : 0);
        this.source = (aZone.has("Source") ? aZone.getString("Source") : "");
        this.locals = (aZone.has("Locals") ? aZone.getInt("Locals") : 0);

        if (aZone.has("Index")) {
            aZone.getInt("Index");
        }
        if (aZone.has("LocalNames")) {
            JSONArray jsLocalNames = aZone.getJSONArray("LocalNames");
            for (int i = 0; i < jsLocalNames.length(); i++) {
                localNames.add(jsLocalNames.getString(i));
            }
        }

        // Without a status object volume is 0 and power and mute are false.
        if (aZoneStatus != null) {
            this.volume = (aZoneStatus.has("Volume") ? aZoneStatus.getInt("Volume") : 0);
            this.power = (aZoneStatus.has("Power") ? aZoneStatus.getBoolean("Power") : false);
            this.mute = (aZoneStatus.has("Mute") ? aZoneStatus.getBoolean("Mute") : false);
            // unused
            if (aZoneStatus.has("DND")) {
                aZoneStatus.getBoolean("DND");
            }
        } else {
            this.volume = 0;
            this.power = false;
            this.mute = false;
        }
    }

    public int getZoneNumber() {
        // Drops the leading letter, e.g. source "L2" gives 2; a non-numeric remainder throws
        // NumberFormatException.
        return Integer.valueOf(source.substring(1));
    }

    public String getLocalName(int id) {
        // Ids are 1-based, so id 1 reads the first LocalNames entry.
        return localNames.get(id - 1);
    }

    public boolean matchesSource(String srcId) {
        // An empty source never matches, not even an empty srcId.
        return (!TextUtils.isEmpty(source) && TextUtils.equals(source, srcId));
    }

    public String getSourceName() {
        String srcName = "";
        if (isLocal()) {
            // Local source "L2" reads local name 2, at list index 1.
            srcName = localNames.get(getZoneNumber()-1);
        } else {
            SourceInfo srcInfo = NuvoApplication.getInstance().getAdmClient().getRepo().getSource(source);
            if (srcInfo != null) {
                srcName = srcInfo.name;
            }
        }
        return srcName;
    }

    public List<SourceInfo> getSourceInfos() {
        return NuvoApplication.getInstance().getAdmClient().getRepo().getSourcesForZone(this);
    }

    public boolean isLocal() {
        return source.startsWith("L");
    }

}
