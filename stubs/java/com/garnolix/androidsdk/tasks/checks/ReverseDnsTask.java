package com.garnolix.androidsdk.tasks.checks;

import android.content.Context;

import com.garnolix.androidsdk.api.RequestClient;
import com.garnolix.androidsdk.tasks.AnalysisTask;

/**
 * Stands in for the GarnoLix SDK's ReverseDnsTask (outside code, not to be had here), which looks
 * up the gateway's name. That asks a name server, which may be off the local network, so it ends
 * successfully on a background thread with no result.
 */
public class ReverseDnsTask extends AnalysisTask {
    public ReverseDnsTask(Context context, RequestClient requestClient, String gateway, DnsLookupTask dnsLookup) {
        super(context, requestClient, "ReverseDnsTask");
    }
}
