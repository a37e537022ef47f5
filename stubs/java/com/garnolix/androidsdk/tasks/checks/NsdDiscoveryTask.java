package com.garnolix.androidsdk.tasks.checks;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.garnolix.androidsdk.api.RequestClient;
import com.garnolix.androidsdk.api.ScanConfig;
import com.garnolix.androidsdk.tasks.AnalysisTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the GarnoLix SDK's NsdDiscoveryTask (outside code, not to be had here): asks the
 * phone's NsdManager to discover DNS-SD services for 2 s and reports the name and type of each
 * service it found.
 */
public class NsdDiscoveryTask extends AnalysisTask {
    private final String ownIp;

    public NsdDiscoveryTask(Context context, RequestClient requestClient, String ownIp, ScanConfig config) {
        super(context, requestClient, "NsdDiscoveryTask");
        this.ownIp = ownIp;
    }

    @Override
    protected JSONObject check() throws Exception {
        NsdManager nsd = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        final JSONArray services = new JSONArray();
        NsdManager.DiscoveryListener listener = new NsdManager.DiscoveryListener() {
            @Override
            public void onServiceFound(NsdServiceInfo service) {
                synchronized (services) {
                    try {
                        services.put(new JSONObject().put("name", service.getServiceName()).put("type", service.getServiceType()));
                    } catch (Exception ignored) {
                    }
                }
            }

            @Override public void onServiceLost(NsdServiceInfo service) {}
            @Override public void onDiscoveryStarted(String type) {}
            @Override public void onDiscoveryStopped(String type) {}
            @Override public void onStartDiscoveryFailed(String type, int error) {}
            @Override public void onStopDiscoveryFailed(String type, int error) {}
        };
        nsd.discoverServices("_services._dns-sd._udp", NsdManager.PROTOCOL_DNS_SD, listener);
        Thread.sleep(2000);
        nsd.stopServiceDiscovery(listener);
        synchronized (services) {
            return new JSONObject().put("ownIp", ownIp).put("services", services);
        }
    }
}
