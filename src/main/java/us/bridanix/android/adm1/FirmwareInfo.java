/*
 * Reads four required string fields from a firmware JSON object; construction throws JSONException
 * when any of them is missing or null.
 */
package us.bridanix.android.adm1;

import org.json.JSONException;
import org.json.JSONObject;

public class FirmwareInfo {

    public FirmwareInfo(final JSONObject jsFirmwareInfo) throws JSONException {
        String firmwareVersion = jsFirmwareInfo.getString("FirmwareVersion");
        String firmwareDate = jsFirmwareInfo.getString("FirmwareDate");
        String MAC = jsFirmwareInfo.getString("MACAddress");
        String branch = jsFirmwareInfo.getString("FirmwareBranch");
    }
}
