/*
 * Sets several zone volumes in one SetVolumeMult request: the map of zone id to gain becomes one
 * Volume object keyed by zone id.
 */
package us.bridanix.android.adm1;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VolumeRequest extends BaseAdmRequest {

    private final String[] noArgs;

    public VolumeRequest() {
        super();
        noArgs = new String[0];

    }
    @Override
    public String getServiceName() {
        return "SetVolumeMult";
    }

    @Override
    public String getIdKey() {
        return "Dummy";
    }

    public void setVolumes(Map<String, Integer> zoneToVolumeGainMap) {
        // An empty id array makes putRequestParams write only Service and the request id, so the
        // Dummy key never appears; a null map leaves out Volume.
        super.putRequestParams(noArgs);
            if (zoneToVolumeGainMap != null) {
                try {
                    JSONObject volumes = new JSONObject();
                    for (String zid : zoneToVolumeGainMap.keySet()) {
                        volumes.put(zid, zoneToVolumeGainMap.get(zid));
                    }
                    params.put("Volume", volumes);
                } catch (JSONException ex) {
                    String str = "JSON exception " + ex.getMessage();
                }
            }
    }
}
