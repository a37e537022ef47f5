/*
 * Passes parsed JSON objects alongside an event without putting them in the bundle: storeJson
 * parks them in a static map keyed by a prefix plus the event id, and handleEvent removes them
 * into the instance fields. So storeJson must run before handleEvent for the same id, and each
 * stored entry can be taken only once.
 */
package us.bridanix.android.adm1;

import android.text.TextUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import com.zenlabex.android.service.Event;
import com.zenlabex.android.utils.LogUtils;

public class JsonEventCache extends Event {

    private static final String PARAM_REPO_JSON = "RepoJson";
    private static final String PARAM_PACKET_JSON = "PacketJson";
    private static final String LOG_TAG = LogUtils.tagFor(JsonEventCache.class);
    /**
     * Shared by all instances and threads, hence the synchronized blocks; an entry stays until a
     * handleEvent with its id removes it.
     */
    private static final HashMap<String, JSONObject> jsonCache = new HashMap<String, JSONObject>();
    private JSONObject repoJson;
    private JSONObject packetJson;

    public void storeJson(String repoJson, String packetJson) {
        super.initializeWithNextId();
        // A null repo string stores nothing, even when packetJson is given, though the id is still
        // assigned.
        if (repoJson == null) {
            return;
        }
        String str = "Putting string in event: RepoJson " + repoJson;

        JSONObject rjsObj = null, pjsObj = null;

        if (!TextUtils.isEmpty(repoJson)) {
            try {
                rjsObj = new JSONObject(repoJson);
            } catch (JSONException ignored) {
            }
        }

        if (!TextUtils.isEmpty(packetJson)) {
            try {
                pjsObj = new JSONObject(packetJson);
            } catch (JSONException ignored) {
            }
        }

        synchronized (jsonCache) {
            if (rjsObj != null) {
                jsonCache.put(PARAM_REPO_JSON + getId(), rjsObj);
            }
            if (pjsObj != null) {
                jsonCache.put(PARAM_PACKET_JSON + getId(), pjsObj);
            }
        }
    }

    @Override
    public void handleEvent() {
        synchronized (jsonCache) {
            repoJson = jsonCache.remove(PARAM_REPO_JSON + getId());
            packetJson = jsonCache.remove(PARAM_PACKET_JSON + getId());
        }
    }

    public JSONObject getRepoJson() {
        return repoJson;
    }

    public JSONObject getPacketJson() {
        return packetJson;
    }

}
