/*
 * Builds group requests for a zone through the application's service client and sends them,
 * registering the response callback first when one is given. Every method returns silently, with
 * no callback call, when the zone is null, and the value variant of send and remove also do
 * nothing when cmd is empty. The methods differ in which request factory method they use and in
 * how cmd and value fill its key and list.
 */
package com.zenlabex.android.utils;

import android.text.TextUtils;

import com.zenlabex.android.NuvoApplication;
import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.client.NuvoServiceClient;
import com.zenlabex.android.service.client.ServiceClient;
import com.zenlabex.android.zones.ZoneInfoService;

import java.util.ArrayList;

public class ZoneCommands {
    private static final String tag = LogUtils.tagFor(ZoneCommands.class);

    /**
     * Wraps cmd in a one-element list for a group create request; unlike the other methods, an
     * empty cmd is still sent.
     */
    public static void send(ZoneInfoService zone, String cmd, ServiceClient.ResponseCallback callback) {
        if (zone == null)
            return;

        ArrayList<String> cmds = new ArrayList<>();
        cmds.add(cmd);

        NuvoServiceClient client = NuvoApplication.getInstance().getServiceClient();
        Request request = client.getRequestFactory().groupCreateRequest(zone.zoneId, cmds);
        if (callback != null) client.addCallback(request, callback);
        client.sendRequest(request);
    }

    /**
     * cmd serves as the key and value as the single list entry of a group update request.
     */
    public static void send(ZoneInfoService zone, String cmd, String value, ServiceClient.ResponseCallback callback) {
        if (TextUtils.isEmpty(cmd))
            return;

        if (zone == null)
            return;

        ArrayList<String> cmds = new ArrayList<>();
        cmds.add(value);

        NuvoServiceClient client = NuvoApplication.getInstance().getServiceClient();
        Request request = client.getRequestFactory().groupUpdateRequest(zone.zoneId,  cmd,cmds);
        if (callback != null) client.addCallback(request, callback);
        client.sendRequest(request);
    }

    public static void remove(ZoneInfoService zone, String cmd, ServiceClient.ResponseCallback callback) {

        if (TextUtils.isEmpty(cmd))
            return;

        if (zone == null)
            return;

        NuvoServiceClient client = NuvoApplication.getInstance().getServiceClient();
        // cmd is passed on as the disband request's second argument along with the zone id.
        Request request = client.getRequestFactory().groupDisbandRequest(zone.zoneId,  cmd);
        if (callback != null) client.addCallback(request, callback);
        client.sendRequest(request);
    }
    /**
     * Same update request as the value variant of send, but with an empty key and cmd as the only
     * list entry.
     */
    public static void sendWithEmptyKey(ZoneInfoService zone, String cmd, ServiceClient.ResponseCallback callback) {

        if (zone == null)
            return;

        ArrayList<String> cmds = new ArrayList<>();
        cmds.add(cmd);

        NuvoServiceClient client = NuvoApplication.getInstance().getServiceClient();
        Request request = client.getRequestFactory().groupUpdateRequest(zone.zoneId,"",cmds);
        if (callback != null) client.addCallback(request, callback);
        client.sendRequest(request);
    }
}
