package com.garnolix.androidsdk.tasks.checks;

import android.content.Context;

import com.garnolix.androidsdk.api.RequestClient;
import com.garnolix.androidsdk.api.ScanConfig;
import com.garnolix.androidsdk.tasks.AnalysisTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stands in for the GarnoLix SDK's LocalDeviceScanTask (outside code, not to be had here): lists the
 * devices on the local network that the discovery tasks before it found (resolved NSD services,
 * SSDP answers; the ARP table is not readable here), with the gateway and the app's custom
 * addresses, each with what found it. It reads their results and sends nothing itself.
 */
public class LocalDeviceScanTask extends AnalysisTask {
    private final List<AnalysisTask> discoveries;
    private final String gateway;
    private final List<String> customIps;

    public LocalDeviceScanTask(Context context, RequestClient requestClient, ScanConfig config,
            RouterDiscoveryTask router, NsdResolveTask nsdResolve, ArpTask arp, DnsLookupTask dnsLookup,
            ServiceDiscoveryTask serviceDiscovery, String gateway, List<String> customIps) {
        super(context, requestClient, "LocalDeviceScanTask");
        this.discoveries = Arrays.<AnalysisTask>asList(nsdResolve, serviceDiscovery);
        this.gateway = gateway;
        this.customIps = customIps;
    }

    @Override
    protected JSONObject check() throws Exception {
        Map<String, JSONArray> devices = new TreeMap<>();
        found(devices, gateway, "gateway");
        for (String ip : customIps) {
            found(devices, ip, "custom");
        }
        for (AnalysisTask task : discoveries) {
            JSONObject result = task == null ? null : task.getResult();
            for (String list : new String[] {"services", "responses"}) {
                JSONArray entries = result == null ? null : result.optJSONArray(list);
                for (int i = 0; entries != null && i < entries.length(); i++) {
                    JSONObject entry = entries.getJSONObject(i);
                    found(devices, entry.optString("host", entry.optString("from")), task.getClass().getSimpleName());
                }
            }
        }
        JSONArray list = new JSONArray();
        for (Map.Entry<String, JSONArray> device : devices.entrySet()) {
            list.put(new JSONObject().put("address", device.getKey()).put("foundBy", device.getValue()));
        }
        return new JSONObject().put("devices", list);
    }

    private static void found(Map<String, JSONArray> devices, String address, String by) {
        if (!devices.containsKey(address)) devices.put(address, new JSONArray());
        devices.get(address).put(by);
    }
}
