package com.garnolix.androidsdk.tasks.checks;

import android.content.Context;

import com.garnolix.androidsdk.api.RequestClient;
import com.garnolix.androidsdk.api.ScanConfig;
import com.garnolix.androidsdk.tasks.AnalysisTask;

import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Stands in for the GarnoLix SDK's RouterDiscoveryTask (outside code, not to be had here), which
 * finds out about the router: asks the gateway's web page (port 80) and reports its HTTP status
 * and Server header, or why it did not answer.
 */
public class RouterDiscoveryTask extends AnalysisTask {
    private final String gateway;

    public RouterDiscoveryTask(Context context, RequestClient requestClient, ScanConfig config, String gateway) {
        super(context, requestClient, "RouterDiscoveryTask");
        this.gateway = gateway;
    }

    @Override
    protected JSONObject check() throws Exception {
        JSONObject router = new JSONObject().put("gateway", gateway);
        try {
            HttpURLConnection page = open("http://" + gateway + "/");
            router.put("status", page.getResponseCode()).put("server", page.getHeaderField("Server"));
            page.disconnect();
        } catch (IOException e) {
            router.put("error", e.toString());
        }
        return router;
    }
}
