package com.garnolix.androidsdk.tasks.checks;

import android.content.Context;

import com.garnolix.androidsdk.api.RequestClient;
import com.garnolix.androidsdk.api.ScanConfig;
import com.garnolix.androidsdk.helpers.NetworkInfo;
import com.garnolix.androidsdk.tasks.AnalysisTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Stands in for the GarnoLix SDK's PortScanTask (outside code, not to be had here): tries a few
 * well-known TCP ports of the gateway the phone reports (500 ms each) and lists those that open.
 */
public class PortScanTask extends AnalysisTask {
    private static final int[] PORTS = {21, 22, 23, 53, 80, 443, 1900, 5000, 8080};

    public PortScanTask(Context context, RequestClient requestClient, ScanConfig config) {
        super(context, requestClient, "PortScanTask");
    }

    @Override
    protected JSONObject check() throws Exception {
        String gateway = NetworkInfo.from(context).gatewayAddress;
        JSONArray open = new JSONArray();
        for (int port : PORTS) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(gateway, port), 500);
                open.put(port);
            } catch (IOException closed) {
            }
        }
        return new JSONObject().put("host", gateway).put("tried", new JSONArray(PORTS)).put("open", open);
    }
}
