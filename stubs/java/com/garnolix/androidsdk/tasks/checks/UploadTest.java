package com.garnolix.androidsdk.tasks.checks;

import android.content.Context;

import com.garnolix.androidsdk.api.RequestClient;
import com.garnolix.androidsdk.api.ScanConfig;
import com.garnolix.androidsdk.tasks.AnalysisTask;

/**
 * Stands in for the GarnoLix SDK's UploadTest (outside code, not to be had here), the upload speed
 * test. A real one would outgrow its callers here: it ends successfully on a background thread with
 * no result.
 */
public class UploadTest extends AnalysisTask {
    public UploadTest(Context context, RequestClient requestClient, ScanConfig config) {
        super(context, requestClient, "UploadTest");
    }
}
