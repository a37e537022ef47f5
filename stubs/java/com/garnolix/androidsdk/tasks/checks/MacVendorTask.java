package com.garnolix.androidsdk.tasks.checks;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.garnolix.androidsdk.api.RequestClient;
import com.garnolix.androidsdk.api.ScanConfig;
import com.garnolix.androidsdk.tasks.AnalysisTask;

import org.json.JSONObject;

/**
 * Stands in for the GarnoLix SDK's MacVendorTask (outside code, not to be had here), which looks up
 * whose hardware the MAC addresses are. The phone's own address (as it reports it) is told to be
 * locally administered (randomised, no vendor) or not; the gateway's would come from the ARP table,
 * which is not readable here, so that part is unavailable.
 */
public class MacVendorTask extends AnalysisTask {
    private final String gateway;

    public MacVendorTask(Context context, RequestClient requestClient, ScanConfig config, RouterDiscoveryTask router, String gateway) {
        super(context, requestClient, "MacVendorTask");
        this.gateway = gateway;
    }

    @Override
    protected JSONObject check() throws Exception {
        String mac = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
        // The second-lowest bit of the first octet marks an address that no vendor assigned.
        boolean local = (Integer.parseInt(mac.substring(0, 2), 16) & 2) != 0;
        return new JSONObject()
                .put("phone", new JSONObject().put("mac", mac).put("locallyAdministered", local))
                .put("gateway", unavailable("the MAC address of " + gateway + " needs the ARP table"));
    }
}
