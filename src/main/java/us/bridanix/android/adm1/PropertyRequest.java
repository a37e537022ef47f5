/*
 * Shared setter for property-setting requests: it writes the Service and ids, then copies each map
 * entry into a PropertyList object. A single id is wrapped in a one-element array so it is stored
 * as a plain value, not an array.
 */
package us.bridanix.android.adm1;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PropertyRequest extends BaseAdmRequest {

    protected void setProperties(String zone, Map<String, Object> properties) {
        String[] zones = new String[1];
        zones[0] = zone;
        setProperties(zones, properties);
    }

    protected void setProperties(final String[] args, final Map<String, Object> properties) {
        super.putRequestParams(args);

            try {
                JSONObject propList = new JSONObject();
                for (Map.Entry<String, Object> val : properties.entrySet()) {
                    propList.put(val.getKey(), val.getValue());
                }
                params.put("PropertyList", propList);

            } catch (JSONException ex) {
                String str = "Failed to construct JSON object with exception: " + ex.getMessage();
            }
    }
}
