package com.garnolix.androidsdk.tasks.checks;

import android.content.Context;

import com.garnolix.androidsdk.api.RequestClient;
import com.garnolix.androidsdk.api.ScanConfig;
import com.garnolix.androidsdk.api.Server;
import com.garnolix.androidsdk.tasks.AnalysisTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * Stands in for the GarnoLix SDK's LatencyTest (outside code, not to be had here), which measures
 * latency while the other checks run: every 200 ms it times an empty download from the first
 * speed-test server the backend names, until stop() is called or the task is cancelled, and
 * reports the times.
 */
public class LatencyTest extends AnalysisTask {
    private volatile boolean stopped;

    public LatencyTest(Context context, RequestClient requestClient, ScanConfig config) {
        super(context, requestClient, "LatencyTest");
    }

    public void stop() {
        stopped = true;
    }

    @Override
    protected JSONObject check() throws Exception {
        List<Server> servers = servers();
        JSONArray samples = new JSONArray();
        while (!stopped && !isCancelled() && !servers.isEmpty()) {
            long start = System.nanoTime();
            open(servers.get(0).getUrl() + "/download?bytes=0").getInputStream().close();
            samples.put((System.nanoTime() - start) / 1e6);
            Thread.sleep(200);
        }
        return new JSONObject().put("samplesMs", samples);
    }
}
