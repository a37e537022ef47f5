package com.garnolix.androidsdk.tasks.checks;

import android.content.Context;

import com.garnolix.androidsdk.api.RequestClient;
import com.garnolix.androidsdk.api.ScanConfig;
import com.garnolix.androidsdk.tasks.AnalysisTask;

/**
 * Stands in for the GarnoLix SDK's TlsCheckTask (outside code, not to be had here), which checks
 * TLS connections. A real one would outgrow its callers here: it ends successfully on a background
 * thread with no result.
 */
public class TlsCheckTask extends AnalysisTask {
    public TlsCheckTask(Context context, RequestClient requestClient, ScanConfig config, String gateway) {
        super(context, requestClient, "TlsCheckTask");
    }
}
