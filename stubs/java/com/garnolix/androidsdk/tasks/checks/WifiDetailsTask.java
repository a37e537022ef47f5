package com.garnolix.androidsdk.tasks.checks;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.garnolix.androidsdk.api.RequestClient;
import com.garnolix.androidsdk.api.ScanConfig;
import com.garnolix.androidsdk.storage.ClientType;
import com.garnolix.androidsdk.tasks.AnalysisTask;

import org.json.JSONObject;

import java.util.Map;

/**
 * Stands in for the GarnoLix SDK's WifiDetailsTask (outside code, not to be had here): reports the
 * Wi-Fi connection (SSID, BSSID, signal, link speed, frequency) with the app's status objects.
 */
public class WifiDetailsTask extends AnalysisTask {
    private final Map<String, String> statusObjects;

    public WifiDetailsTask(Context context, RequestClient requestClient, ScanConfig config, ClientType storage,
            RouterDiscoveryTask router, NsdResolveTask nsdResolve, ArpTask arp, Map<String, String> statusObjects) {
        super(context, requestClient, "WifiDetailsTask");
        this.statusObjects = statusObjects;
    }

    @Override
    protected JSONObject check() throws Exception {
        WifiInfo info = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        return new JSONObject()
                .put("ssid", info.getSSID())
                .put("bssid", info.getBSSID())
                .put("rssi", info.getRssi())
                .put("linkSpeed", info.getLinkSpeed())
                .put("frequency", info.getFrequency())
                .put("statusObjects", new JSONObject(statusObjects));
    }
}
