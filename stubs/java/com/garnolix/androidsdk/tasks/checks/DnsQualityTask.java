package com.garnolix.androidsdk.tasks.checks;

import android.content.Context;

import com.garnolix.androidsdk.api.RequestClient;
import com.garnolix.androidsdk.api.ScanConfig;
import com.garnolix.androidsdk.api.Server;
import com.garnolix.androidsdk.tasks.AnalysisTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.InetAddress;
import java.net.URL;

/**
 * Stands in for the GarnoLix SDK's DnsQualityTask (outside code, not to be had here): times how long
 * the resolver takes to answer for the host of each speed-test server the backend names.
 */
public class DnsQualityTask extends AnalysisTask {
    public DnsQualityTask(Context context, RequestClient requestClient, ScanConfig config) {
        super(context, requestClient, "DnsQualityTask");
    }

    @Override
    protected JSONObject check() throws Exception {
        JSONArray answers = new JSONArray();
        for (Server server : servers()) {
            String host = new URL(server.getUrl()).getHost();
            long start = System.nanoTime();
            String address = InetAddress.getByName(host).getHostAddress();
            answers.put(new JSONObject().put("host", host).put("address", address).put("ms", (System.nanoTime() - start) / 1e6));
        }
        return new JSONObject().put("answers", answers);
    }
}
