package com.garnolix.androidsdk.tasks.checks;

import android.content.Context;

import com.garnolix.androidsdk.api.RequestClient;
import com.garnolix.androidsdk.api.ScanConfig;
import com.garnolix.androidsdk.tasks.AnalysisTask;

/**
 * Stands in for the GarnoLix SDK's ArpTask (outside code, not to be had here), which reads the ARP
 * table. A real one would outgrow its callers here: it ends successfully on a background thread
 * with no result.
 */
public class ArpTask extends AnalysisTask {
    public ArpTask(Context context, RequestClient requestClient, ScanConfig config, String gateway, DnsLookupTask dnsLookup) {
        super(context, requestClient, "ArpTask");
    }
}
