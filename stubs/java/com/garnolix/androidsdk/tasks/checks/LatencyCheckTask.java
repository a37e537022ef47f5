package com.garnolix.androidsdk.tasks.checks;

import android.content.Context;

import com.garnolix.androidsdk.api.RequestClient;
import com.garnolix.androidsdk.api.ScanConfig;
import com.garnolix.androidsdk.tasks.AnalysisTask;

/**
 * Stands in for the GarnoLix SDK's LatencyCheckTask (outside code, not to be had here), which
 * checks latency to the backend's servers. A real one would outgrow its callers here: it ends
 * successfully on a background thread with no result.
 */
public class LatencyCheckTask extends AnalysisTask {
    public LatencyCheckTask(Context context, RequestClient requestClient, ScanConfig config) {
        super(context, requestClient, "LatencyCheckTask");
    }
}
