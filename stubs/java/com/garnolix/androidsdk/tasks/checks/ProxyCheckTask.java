package com.garnolix.androidsdk.tasks.checks;

import android.content.Context;

import com.garnolix.androidsdk.api.RequestClient;
import com.garnolix.androidsdk.api.ScanConfig;
import com.garnolix.androidsdk.tasks.AnalysisTask;

/**
 * Stands in for the GarnoLix SDK's ProxyCheckTask (outside code, not to be had here), which checks
 * for a proxy between the phone and the internet. A real one would outgrow its callers here: it
 * ends successfully on a background thread with no result.
 */
public class ProxyCheckTask extends AnalysisTask {
    public ProxyCheckTask(Context context, ScanConfig config, RequestClient requestClient) {
        super(context, requestClient, "ProxyCheckTask");
    }
}
