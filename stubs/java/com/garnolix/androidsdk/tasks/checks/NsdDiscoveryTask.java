package com.garnolix.androidsdk.tasks.checks;

import android.content.Context;

import com.garnolix.androidsdk.api.RequestClient;
import com.garnolix.androidsdk.api.ScanConfig;
import com.garnolix.androidsdk.tasks.AnalysisTask;

/**
 * Stands in for the GarnoLix SDK's NsdDiscoveryTask (outside code, not to be had here), which
 * discovers network services (NSD). A real one would outgrow its callers here: it ends successfully
 * on a background thread with no result.
 */
public class NsdDiscoveryTask extends AnalysisTask {
    public NsdDiscoveryTask(Context context, RequestClient requestClient, String ownIp, ScanConfig config) {
        super(context, requestClient, "NsdDiscoveryTask");
    }
}
