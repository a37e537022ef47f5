package com.garnolix.androidsdk.api;

import org.json.JSONObject;

/**
 * Stands in for the GarnoLix SDK's ScanConfig (outside code, not to be had here): which checks a
 * run makes and how long it is expected to take, from the backend's config object. Each check is
 * on unless the config holds "<check>Enabled": false (e.g. "tracerouteEnabled"); the duration in
 * ms is "estimatedDuration" (default 270000), for a quick scan "quickScanDuration" (default
 * 90000). A quick scan also leaves out the long checks.
 */
public class ScanConfig {
    private JSONObject config = new JSONObject();
    private boolean quickScan;

    public void parse(JSONObject config) {
        this.config = config;
    }

    public void enableQuickScan() {
        quickScan = true;
    }

    public long getEstimatedDuration() {
        return quickScan ? config.optLong("quickScanDuration", 90000) : config.optLong("estimatedDuration", 270000);
    }

    private boolean enabled(String check, boolean longCheck) {
        return !(quickScan && longCheck) && config.optBoolean(check + "Enabled", true);
    }

    public boolean isDownloadTestEnabled() { return enabled("downloadTest", false); }
    public boolean isUploadTestEnabled() { return enabled("uploadTest", true); }
    public boolean isLatencyTestEnabled() { return enabled("latencyTest", true); }
    public boolean isPortCheckEnabled() { return enabled("portCheck", false); }
    public boolean isConnectivityCheckEnabled() { return enabled("connectivityCheck", false); }
    public boolean isProxyCheckEnabled() { return enabled("proxyCheck", false); }
    public boolean isRouterDiscoveryEnabled() { return enabled("routerDiscovery", false); }
    public boolean isNsdEnabled() { return enabled("nsd", true); }
    public boolean isDnsLookupEnabled() { return enabled("dnsLookup", false); }
    public boolean isArpEnabled() { return enabled("arp", false); }
    public boolean isReverseDnsEnabled() { return enabled("reverseDns", false); }
    public boolean isServiceDiscoveryEnabled() { return enabled("serviceDiscovery", true); }
    public boolean isTracerouteEnabled() { return enabled("traceroute", true); }
    public boolean isGatewayEnabled() { return enabled("gateway", false); }
    public boolean isWebCheckEnabled() { return enabled("webCheck", false); }
    public boolean isLocalDeviceScanEnabled() { return enabled("localDeviceScan", true); }
    public boolean isWifiDetailsEnabled() { return enabled("wifiDetails", false); }
    public boolean isMacVendorEnabled() { return enabled("macVendor", false); }
    public boolean isPortScanEnabled() { return enabled("portScan", true); }
    public boolean isWanCheckEnabled() { return enabled("wanCheck", false); }
    public boolean isLatencyCheckEnabled() { return enabled("latencyCheck", false); }
    public boolean isConnectionQualityEnabled() { return enabled("connectionQuality", true); }
    public boolean isDnsQualityEnabled() { return enabled("dnsQuality", false); }
    public boolean isTlsCheckEnabled() { return enabled("tlsCheck", false); }
}
