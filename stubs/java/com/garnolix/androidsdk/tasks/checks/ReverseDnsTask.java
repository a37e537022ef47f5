package com.garnolix.androidsdk.tasks.checks;

import android.content.Context;

import com.garnolix.androidsdk.api.RequestClient;
import com.garnolix.androidsdk.tasks.AnalysisTask;

import org.json.JSONObject;

import java.net.InetAddress;

/**
 * Stands in for the GarnoLix SDK's ReverseDnsTask (outside code, not to be had here): asks the
 * resolver for the name of the gateway's address (as the DNS lookup found it) and reports it;
 * without a name the resolver gives the address back.
 */
public class ReverseDnsTask extends AnalysisTask {
    private final String gateway;
    private final DnsLookupTask dnsLookup;

    public ReverseDnsTask(Context context, RequestClient requestClient, String gateway, DnsLookupTask dnsLookup) {
        super(context, requestClient, "ReverseDnsTask");
        this.gateway = gateway;
        this.dnsLookup = dnsLookup;
    }

    @Override
    protected JSONObject check() throws Exception {
        String address = dnsLookup.getResult() == null ? gateway : dnsLookup.getResult().optString("gateway", gateway);
        String name = InetAddress.getByName(address).getCanonicalHostName();
        return new JSONObject().put("address", address).put("name", name).put("named", !name.equals(address));
    }
}
