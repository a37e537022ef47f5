package com.garnolix.androidsdk.tasks.checks;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.ProxyInfo;

import com.garnolix.androidsdk.api.RequestClient;
import com.garnolix.androidsdk.api.ScanConfig;
import com.garnolix.androidsdk.api.Server;
import com.garnolix.androidsdk.tasks.AnalysisTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;

/**
 * Stands in for the GarnoLix SDK's ProxyCheckTask (outside code, not to be had here): reports the
 * phone's default proxy and the proxies its ProxySelector picks for each speed-test server the
 * backend names ("DIRECT" for none).
 */
public class ProxyCheckTask extends AnalysisTask {
    public ProxyCheckTask(Context context, ScanConfig config, RequestClient requestClient) {
        super(context, requestClient, "ProxyCheckTask");
    }

    @Override
    protected JSONObject check() throws Exception {
        JSONArray proxies = new JSONArray();
        for (Server server : servers()) {
            for (Proxy proxy : ProxySelector.getDefault().select(URI.create(server.getUrl()))) {
                proxies.put(new JSONObject().put("url", server.getUrl()).put("proxy", proxy.toString()));
            }
        }
        ProxyInfo systemProxy = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getDefaultProxy();
        return new JSONObject().put("defaultProxy", systemProxy == null ? "none" : systemProxy.toString()).put("proxies", proxies);
    }
}
