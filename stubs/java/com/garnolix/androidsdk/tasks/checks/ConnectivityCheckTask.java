package com.garnolix.androidsdk.tasks.checks;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garnolix.androidsdk.api.RequestClient;
import com.garnolix.androidsdk.api.ScanConfig;
import com.garnolix.androidsdk.tasks.AnalysisTask;

import org.json.JSONObject;

/**
 * Stands in for the GarnoLix SDK's ConnectivityCheckTask (outside code, not to be had here):
 * reports whether the phone's active network is connected, and its type.
 */
public class ConnectivityCheckTask extends AnalysisTask {
    public ConnectivityCheckTask(Context context, RequestClient requestClient, ScanConfig config) {
        super(context, requestClient, "ConnectivityCheckTask");
    }

    @Override
    protected JSONObject check() throws Exception {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        return new JSONObject()
                .put("connected", network != null && network.isConnected())
                .put("type", network == null ? null : network.getTypeName());
    }
}
