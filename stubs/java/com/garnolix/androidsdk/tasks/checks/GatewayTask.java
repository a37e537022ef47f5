package com.garnolix.androidsdk.tasks.checks;

import android.content.Context;

import com.garnolix.androidsdk.api.RequestClient;
import com.garnolix.androidsdk.tasks.AnalysisTask;

import org.json.JSONObject;

import java.net.InetAddress;

/**
 * Stands in for the GarnoLix SDK's GatewayTask (outside code, not to be had here): reports whether
 * the gateway answers (InetAddress.isReachable, 1 s).
 */
public class GatewayTask extends AnalysisTask {
    private final String gateway;

    public GatewayTask(Context context, RequestClient requestClient, String gateway) {
        super(context, requestClient, "GatewayTask");
        this.gateway = gateway;
    }

    @Override
    protected JSONObject check() throws Exception {
        return new JSONObject()
                .put("gateway", gateway)
                .put("reachable", InetAddress.getByName(gateway).isReachable(1000));
    }
}
