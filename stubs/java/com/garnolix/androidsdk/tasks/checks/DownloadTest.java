package com.garnolix.androidsdk.tasks.checks;

import android.content.Context;

import com.garnolix.androidsdk.api.RequestClient;
import com.garnolix.androidsdk.api.ScanConfig;
import com.garnolix.androidsdk.tasks.AnalysisTask;

/**
 * Stands in for the GarnoLix SDK's DownloadTest (outside code, not to be had here), the download
 * speed test. A real one would outgrow its callers here: it ends successfully on a background
 * thread with no result.
 */
public class DownloadTest extends AnalysisTask {
    public DownloadTest(Context context, RequestClient requestClient, ScanConfig config) {
        super(context, requestClient, "DownloadTest");
    }
}
