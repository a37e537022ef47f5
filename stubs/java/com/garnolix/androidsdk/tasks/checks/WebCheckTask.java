package com.garnolix.androidsdk.tasks.checks;

import android.content.Context;

import com.garnolix.androidsdk.api.RequestClient;
import com.garnolix.androidsdk.api.ScanConfig;
import com.garnolix.androidsdk.api.Server;
import com.garnolix.androidsdk.tasks.AnalysisTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;

/**
 * Stands in for the GarnoLix SDK's WebCheckTask (outside code, not to be had here), which checks
 * that web pages load: asks each speed-test server the backend names for its page and reports the
 * HTTP status and the time it took.
 */
public class WebCheckTask extends AnalysisTask {
    public WebCheckTask(Context context, RequestClient requestClient, ScanConfig config) {
        super(context, requestClient, "WebCheckTask");
    }

    @Override
    protected JSONObject check() throws Exception {
        JSONArray pages = new JSONArray();
        for (Server server : servers()) {
            long start = System.nanoTime();
            HttpURLConnection page = open(server.getUrl());
            int status = page.getResponseCode();
            page.disconnect();
            pages.put(new JSONObject().put("url", server.getUrl()).put("status", status).put("ms", (System.nanoTime() - start) / 1e6));
        }
        return new JSONObject().put("pages", pages);
    }
}
