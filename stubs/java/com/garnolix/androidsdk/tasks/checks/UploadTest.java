package com.garnolix.androidsdk.tasks.checks;

import android.content.Context;

import com.garnolix.androidsdk.api.RequestClient;
import com.garnolix.androidsdk.api.ScanConfig;
import com.garnolix.androidsdk.api.Server;
import com.garnolix.androidsdk.tasks.AnalysisTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Stands in for the GarnoLix SDK's UploadTest (outside code, not to be had here), the upload speed
 * test: sends 1 MiB to each speed-test server the backend names (POST upload) and reports the time,
 * the speed and how many bytes the server says it received.
 */
public class UploadTest extends AnalysisTask {
    private static final int BYTES = 1 << 20;

    public UploadTest(Context context, RequestClient requestClient, ScanConfig config) {
        super(context, requestClient, "UploadTest");
    }

    @Override
    protected JSONObject check() throws Exception {
        JSONArray speeds = new JSONArray();
        for (Server server : servers()) {
            long start = System.nanoTime();
            HttpURLConnection connection = open(server.getUrl() + "/upload");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(BYTES);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(new byte[BYTES]);
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    reply.write(buffer, 0, n);
                }
            }
            double ms = (System.nanoTime() - start) / 1e6;
            speeds.put(new JSONObject().put("url", server.getUrl()).put("bytes", BYTES).put("ms", ms).put("mbps", BYTES * 8 / ms / 1000)
                    .put("received", new JSONObject(reply.toString("UTF-8")).getLong("received")));
        }
        return new JSONObject().put("servers", speeds);
    }
}
