package standin.tesla;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the wireless gateway (model "NuVo GW100", which DeviceType and GatewayParser
 * require): its GatewayConfig1 service starts a WPS push-button window and tells the system it
 * belongs to.
 */
final class Gateway extends Device {
    static final String TYPE = "urn:schemas-nuvotechnologies-com:device:GatewayDevice:1";
    static final String CONFIG = "urn:nuvotechnologies-com:serviceId:GatewayConfig1";
    private static final long WPS_WINDOW_MS = 120000;

    final String mac;
    final Firmware firmware;
    String systemId;
    long wpsUntil;

    Gateway(Home home, JSONObject g) throws JSONException {
        super(home, g.getString("udn"), TYPE, g.getString("friendlyName"), g.getString("model"), g.getString("host"),
                home.data.getString("manufacturer"));
        mac = g.getString("mac");
        systemId = g.optString("systemId");
        action(CONFIG, "StartWpsPbc", "", c -> wpsUntil = System.currentTimeMillis() + WPS_WINDOW_MS);
        action(CONFIG, "GetSystemId", "", c -> c.put("gatewaySystemId", systemId));
        firmware = new Firmware(this, CONFIG, g);
    }

    /** True when the text names this gateway's MAC address (any case, with or without separators). */
    boolean named(String text) {
        return text.replaceAll("[^0-9A-Fa-f]", "").toLowerCase().contains(mac.replaceAll("[^0-9A-Fa-f]", "").toLowerCase());
    }
}
