package com.garnolix.androidsdk.tasks.checks;

import android.content.Context;

import com.garnolix.androidsdk.api.RequestClient;
import com.garnolix.androidsdk.api.ScanConfig;
import com.garnolix.androidsdk.tasks.AnalysisTask;

/**
 * Stands in for the GarnoLix SDK's MacVendorTask (outside code, not to be had here), which looks up
 * the vendors of the devices' MAC addresses. A real one would outgrow its callers here: it ends
 * successfully on a background thread with no result.
 */
public class MacVendorTask extends AnalysisTask {
    public MacVendorTask(Context context, RequestClient requestClient, ScanConfig config, RouterDiscoveryTask router, String gateway) {
        super(context, requestClient, "MacVendorTask");
    }
}
