package com.garnolix.androidsdk.tasks.checks;

import android.content.Context;

import com.garnolix.androidsdk.api.RequestClient;
import com.garnolix.androidsdk.api.ScanConfig;
import com.garnolix.androidsdk.api.Server;
import com.garnolix.androidsdk.tasks.AnalysisTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;

/**
 * Stands in for the GarnoLix SDK's DownloadTest (outside code, not to be had here), the download
 * speed test: fetches 1 MiB from each speed-test server the backend names (GET download) and
 * reports the time and the speed.
 */
public class DownloadTest extends AnalysisTask {
    private static final int BYTES = 1 << 20;

    public DownloadTest(Context context, RequestClient requestClient, ScanConfig config) {
        super(context, requestClient, "DownloadTest");
    }

    @Override
    protected JSONObject check() throws Exception {
        JSONArray speeds = new JSONArray();
        for (Server server : servers()) {
            long start = System.nanoTime();
            long bytes = 0;
            try (InputStream in = open(server.getUrl() + "/download?bytes=" + BYTES).getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes += n;
                }
            }
            double ms = (System.nanoTime() - start) / 1e6;
            speeds.put(new JSONObject().put("url", server.getUrl()).put("bytes", bytes).put("ms", ms).put("mbps", bytes * 8 / ms / 1000));
        }
        return new JSONObject().put("servers", speeds);
    }
}
