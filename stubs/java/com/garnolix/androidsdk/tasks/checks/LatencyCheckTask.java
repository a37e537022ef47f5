package com.garnolix.androidsdk.tasks.checks;

import android.content.Context;

import com.garnolix.androidsdk.api.RequestClient;
import com.garnolix.androidsdk.api.ScanConfig;
import com.garnolix.androidsdk.api.Server;
import com.garnolix.androidsdk.tasks.AnalysisTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

/**
 * Stands in for the GarnoLix SDK's LatencyCheckTask (outside code, not to be had here): times three
 * TCP connects to each speed-test server the backend names and reports the fastest and the mean.
 */
public class LatencyCheckTask extends AnalysisTask {
    public LatencyCheckTask(Context context, RequestClient requestClient, ScanConfig config) {
        super(context, requestClient, "LatencyCheckTask");
    }

    @Override
    protected JSONObject check() throws Exception {
        JSONArray latencies = new JSONArray();
        for (Server server : servers()) {
            URL url = new URL(server.getUrl());
            double min = Double.MAX_VALUE, sum = 0;
            for (int i = 0; i < 3; i++) {
                long start = System.nanoTime();
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(url.getHost(), url.getPort() < 0 ? url.getDefaultPort() : url.getPort()), 2000);
                }
                double ms = (System.nanoTime() - start) / 1e6;
                min = Math.min(min, ms);
                sum += ms;
            }
            latencies.put(new JSONObject().put("url", server.getUrl()).put("minMs", min).put("meanMs", sum / 3));
        }
        return new JSONObject().put("servers", latencies);
    }
}
