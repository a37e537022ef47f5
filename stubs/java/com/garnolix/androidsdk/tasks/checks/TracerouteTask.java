package com.garnolix.androidsdk.tasks.checks;

import android.content.Context;

import com.garnolix.androidsdk.api.RequestClient;
import com.garnolix.androidsdk.api.ScanConfig;
import com.garnolix.androidsdk.tasks.AnalysisTask;

import org.json.JSONObject;

/**
 * Stands in for the GarnoLix SDK's TracerouteTask (outside code, not to be had here), the
 * traceroute. It needs raw sockets (packets with a chosen TTL), which this host does not give, so
 * its result says the check is unavailable.
 */
public class TracerouteTask extends AnalysisTask {
    public TracerouteTask(Context context, RequestClient requestClient, ScanConfig config) {
        super(context, requestClient, "TracerouteTask");
    }

    @Override
    protected JSONObject check() throws Exception {
        return unavailable("raw sockets are not given here");
    }
}
