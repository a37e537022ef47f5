package com.garnolix.androidsdk.tasks.checks;

import android.content.Context;

import com.garnolix.androidsdk.api.RequestClient;
import com.garnolix.androidsdk.api.ScanConfig;
import com.garnolix.androidsdk.tasks.AnalysisTask;

/**
 * Stands in for the GarnoLix SDK's TracerouteTask (outside code, not to be had here), the
 * traceroute. A real one would outgrow its callers here: it ends successfully on a background
 * thread with no result.
 */
public class TracerouteTask extends AnalysisTask {
    public TracerouteTask(Context context, RequestClient requestClient, ScanConfig config) {
        super(context, requestClient, "TracerouteTask");
    }
}
