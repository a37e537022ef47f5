package com.garnolix.androidsdk.tasks.checks;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.garnolix.androidsdk.api.RequestClient;
import com.garnolix.androidsdk.api.ScanConfig;
import com.garnolix.androidsdk.tasks.AnalysisTask;

import org.json.JSONObject;

/**
 * Stands in for the GarnoLix SDK's ConnectionQualityTask (outside code, not to be had here): rates
 * the Wi-Fi link the phone reports, its signal as a level of 0 to 4 and its link speed.
 */
public class ConnectionQualityTask extends AnalysisTask {
    public ConnectionQualityTask(Context context, RequestClient requestClient, ScanConfig config) {
        super(context, requestClient, "ConnectionQualityTask");
    }

    @Override
    protected JSONObject check() throws Exception {
        WifiInfo info = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        return new JSONObject()
                .put("rssi", info.getRssi())
                .put("signalLevel", WifiManager.calculateSignalLevel(info.getRssi(), 5))
                .put("linkSpeedMbps", info.getLinkSpeed());
    }
}
