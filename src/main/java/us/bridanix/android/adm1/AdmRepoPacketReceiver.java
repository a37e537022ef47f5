/*
 * Base receiver for AdmRepo broadcasts. onReceive takes the packet JSON from an AdmRepoIntent and
 * passes it to the subclass's handlePacket. The protected helpers let subclasses test a packet's
 * Service, PropertyList and ZID fields without handling JSONException.
 */
package us.bridanix.android.adm1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zenlabex.android.utils.LogUtils;

import java.util.Collection;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AdmRepoPacketReceiver extends BroadcastReceiver {
    private static final String TAG = LogUtils.tagFor(AdmRepoPacketReceiver.class);

    public AdmRepoPacketReceiver() {
    }

    /**
     * A missing Service gives an empty string.
     */
    protected String getServiceName(JSONObject packet) {
        String service = "";
        try {
            service = packet.getString("Service");
            return service;
        } catch (JSONException e) {
            return service;
        }
    }

    public abstract void handlePacket(Context context, Intent intent, JSONObject packet);

    /**
     * True when PropertyList holds at least one of the names; false when PropertyList is absent or
     * the names array is empty.
     */
    protected boolean hasAnyProperty(JSONObject packet, String[] propertyNames) {
        boolean found = false;
        JSONObject propertyList = packet.optJSONObject("PropertyList");
        if (propertyList == null) {
            return false;
        }
        for (String name : propertyNames) {
            if (propertyList.has(name)) {
                found = true;
            }
        }
        return found;
    }

    protected boolean hasProperty(JSONObject packet, String name) {
        try {
            return packet.getJSONObject("PropertyList").has(name);
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * ZID may be a single string or an array of strings, and both become a set. A parse failure
     * returns whatever ids were gathered before it, possibly none.
     */
    protected Collection<String> getZoneIds(JSONObject packet) {
        HashSet<String> zoneIds = new HashSet<>();
        try {
            Object zid = packet.get("ZID");
            if (zid instanceof String) {
                zoneIds.add((String) zid);
            } else if (zid instanceof JSONArray) {
                JSONArray array = (JSONArray) zid;
                for (int i = 0; i < array.length(); i++) {
                    zoneIds.add(array.getString(i));
                }
            }
        } catch (JSONException e) {
        }
        return zoneIds;
    }

    protected boolean isForZone(JSONObject packet, String zoneId) {
        // The has check rejects packets without ZID before getZoneIds runs.
        return packet.has("ZID") && getZoneIds(packet).contains(zoneId);
    }

    protected boolean isService(JSONObject packet, String service) {
        return TextUtils.equals(getServiceName(packet), service);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other intent types are ignored; a null intent still reaches handlePacket, with both the
        // intent and the packet null.
        if (intent instanceof AdmRepo.AdmRepoIntent) {
            handlePacket(context, intent, ((AdmRepo.AdmRepoIntent) intent).getJsonData());
        } else if (intent == null) {
            handlePacket(context, null, null);
        }
    }
}
