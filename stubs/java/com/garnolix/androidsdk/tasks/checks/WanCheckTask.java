package com.garnolix.androidsdk.tasks.checks;

import android.content.Context;

import com.garnolix.androidsdk.api.RequestClient;
import com.garnolix.androidsdk.api.ScanConfig;
import com.garnolix.androidsdk.tasks.AnalysisTask;

/**
 * Stands in for the GarnoLix SDK's WanCheckTask (outside code, not to be had here), which checks
 * the WAN side of the router. A real one would outgrow its callers here: it ends successfully on a
 * background thread with no result.
 */
public class WanCheckTask extends AnalysisTask {
    public WanCheckTask(Context context, RequestClient requestClient, ScanConfig config) {
        super(context, requestClient, "WanCheckTask");
    }
}
