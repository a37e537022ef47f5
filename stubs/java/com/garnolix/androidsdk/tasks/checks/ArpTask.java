package com.garnolix.androidsdk.tasks.checks;

import android.content.Context;

import com.garnolix.androidsdk.api.RequestClient;
import com.garnolix.androidsdk.api.ScanConfig;
import com.garnolix.androidsdk.tasks.AnalysisTask;

import org.json.JSONObject;

/**
 * Stands in for the GarnoLix SDK's ArpTask (outside code, not to be had here), which reads the
 * phone's ARP table. Android does not give apps that table (and this host's would name real
 * addresses), so its result says the check is unavailable.
 */
public class ArpTask extends AnalysisTask {
    public ArpTask(Context context, RequestClient requestClient, ScanConfig config, String gateway, DnsLookupTask dnsLookup) {
        super(context, requestClient, "ArpTask");
    }

    @Override
    protected JSONObject check() throws Exception {
        return unavailable("the ARP table is not readable here");
    }
}
