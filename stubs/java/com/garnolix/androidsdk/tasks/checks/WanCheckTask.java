package com.garnolix.androidsdk.tasks.checks;

import android.content.Context;

import com.garnolix.androidsdk.api.RequestClient;
import com.garnolix.androidsdk.api.ScanConfig;
import com.garnolix.androidsdk.api.Server;
import com.garnolix.androidsdk.helpers.NetworkInfo;
import com.garnolix.androidsdk.tasks.AnalysisTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

/**
 * Stands in for the GarnoLix SDK's WanCheckTask (outside code, not to be had here), which checks the
 * way out of the local network: connects to each speed-test server the backend names and reports
 * the address the connection leaves from and whether it is the phone's Wi-Fi address.
 */
public class WanCheckTask extends AnalysisTask {
    public WanCheckTask(Context context, RequestClient requestClient, ScanConfig config) {
        super(context, requestClient, "WanCheckTask");
    }

    @Override
    protected JSONObject check() throws Exception {
        String wifiAddress = NetworkInfo.from(context).ipAddress;
        JSONArray routes = new JSONArray();
        for (Server server : servers()) {
            URL url = new URL(server.getUrl());
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(url.getHost(), url.getPort() < 0 ? url.getDefaultPort() : url.getPort()), 2000);
                String from = socket.getLocalAddress().getHostAddress();
                routes.put(new JSONObject().put("url", server.getUrl()).put("localAddress", from).put("fromWifiAddress", from.equals(wifiAddress)));
            }
        }
        return new JSONObject().put("wifiAddress", wifiAddress).put("routes", routes);
    }
}
