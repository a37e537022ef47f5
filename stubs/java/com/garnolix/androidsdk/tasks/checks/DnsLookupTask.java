package com.garnolix.androidsdk.tasks.checks;

import android.content.Context;

import com.garnolix.androidsdk.api.RequestClient;
import com.garnolix.androidsdk.api.ScanConfig;
import com.garnolix.androidsdk.tasks.AnalysisTask;

import org.json.JSONObject;

import java.net.InetAddress;

/**
 * Stands in for the GarnoLix SDK's DnsLookupTask (outside code, not to be had here): resolves the
 * gateway's address and reports it and whether it is a private (site-local) one. No name server
 * is asked, so nothing leaves the phone.
 */
public class DnsLookupTask extends AnalysisTask {
    private final String gateway;

    public DnsLookupTask(Context context, RequestClient requestClient, ScanConfig config, String gateway) {
        super(context, requestClient, "DnsLookupTask");
        this.gateway = gateway;
    }

    @Override
    protected JSONObject check() throws Exception {
        InetAddress address = InetAddress.getByName(gateway);
        return new JSONObject()
                .put("gateway", address.getHostAddress())
                .put("siteLocal", address.isSiteLocalAddress());
    }
}
