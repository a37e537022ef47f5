package com.garnolix.androidsdk.tasks.checks;

import android.content.Context;

import com.garnolix.androidsdk.api.RequestClient;
import com.garnolix.androidsdk.api.ScanConfig;
import com.garnolix.androidsdk.tasks.AnalysisTask;

/**
 * Stands in for the GarnoLix SDK's LatencyTest (outside code, not to be had here), which measures
 * latency while the other checks run until stop() is called. A real one would outgrow its callers
 * here: it ends successfully on a background thread with no result; stop() ends it too if it is
 * still running.
 */
public class LatencyTest extends AnalysisTask {
    public LatencyTest(Context context, RequestClient requestClient, ScanConfig config) {
        super(context, requestClient, "LatencyTest");
    }

    public void stop() {
        finish(true, null);
    }
}
