package com.garnolix.androidsdk.tasks.checks;

import android.content.Context;

import com.garnolix.androidsdk.api.RequestClient;
import com.garnolix.androidsdk.api.ScanConfig;
import com.garnolix.androidsdk.tasks.AnalysisTask;

/**
 * Stands in for the GarnoLix SDK's RouterDiscoveryTask (outside code, not to be had here), which
 * finds out about the router (UPnP). A real one would outgrow its callers here: it ends
 * successfully on a background thread with no result.
 */
public class RouterDiscoveryTask extends AnalysisTask {
    public RouterDiscoveryTask(Context context, RequestClient requestClient, ScanConfig config, String gateway) {
        super(context, requestClient, "RouterDiscoveryTask");
    }
}
