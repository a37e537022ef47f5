package com.garnolix.androidsdk.tasks.checks;

import android.content.Context;

import com.garnolix.androidsdk.api.RequestClient;
import com.garnolix.androidsdk.tasks.AnalysisTask;

import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Stands in for the GarnoLix SDK's PortCheckTask (outside code, not to be had here): reports
 * whether a TCP connection to the host's port opens within 2 s.
 */
public class PortCheckTask extends AnalysisTask {
    private final String host;
    private final int port;

    public PortCheckTask(Context context, RequestClient requestClient, String host, int port) {
        super(context, requestClient, "PortCheckTask");
        this.host = host;
        this.port = port;
    }

    @Override
    protected JSONObject check() throws Exception {
        boolean open;
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 2000);
            open = true;
        } catch (IOException e) {
            open = false;
        }
        return new JSONObject().put("host", host).put("port", port).put("open", open);
    }
}
