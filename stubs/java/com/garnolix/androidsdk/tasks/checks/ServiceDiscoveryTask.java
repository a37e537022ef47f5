package com.garnolix.androidsdk.tasks.checks;

import android.content.Context;

import com.garnolix.androidsdk.api.RequestClient;
import com.garnolix.androidsdk.api.ScanConfig;
import com.garnolix.androidsdk.tasks.AnalysisTask;

/**
 * Stands in for the GarnoLix SDK's ServiceDiscoveryTask (outside code, not to be had here), which
 * discovers services on the local network (SSDP). A real one would outgrow its callers here: it
 * ends successfully on a background thread with no result.
 */
public class ServiceDiscoveryTask extends AnalysisTask {
    public ServiceDiscoveryTask(Context context, RequestClient requestClient, ScanConfig config) {
        super(context, requestClient, "ServiceDiscoveryTask");
    }
}
