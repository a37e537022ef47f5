package com.garnolix.androidsdk.tasks.checks;

import android.content.Context;

import com.garnolix.androidsdk.api.RequestClient;
import com.garnolix.androidsdk.api.ScanConfig;
import com.garnolix.androidsdk.tasks.AnalysisTask;

import java.util.List;

/**
 * Stands in for the GarnoLix SDK's LocalDeviceScanTask (outside code, not to be had here), which
 * lists the devices on the local network. A real one would outgrow its callers here: it ends
 * successfully on a background thread with no result.
 */
public class LocalDeviceScanTask extends AnalysisTask {
    public LocalDeviceScanTask(Context context, RequestClient requestClient, ScanConfig config,
            RouterDiscoveryTask router, NsdResolveTask nsdResolve, ArpTask arp, DnsLookupTask dnsLookup,
            ServiceDiscoveryTask serviceDiscovery, String gateway, List<String> customIps) {
        super(context, requestClient, "LocalDeviceScanTask");
    }
}
