package com.garnolix.androidsdk.tasks.checks;

import android.content.Context;

import com.garnolix.androidsdk.api.RequestClient;
import com.garnolix.androidsdk.api.ScanConfig;
import com.garnolix.androidsdk.helpers.NetworkInfo;
import com.garnolix.androidsdk.tasks.AnalysisTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for the GarnoLix SDK's ServiceDiscoveryTask (outside code, not to be had here), which
 * discovers UPnP services (SSDP): sends an M-SEARCH to the gateway the phone reports (unicast, port
 * 1900) and reports who answered within 1 s and with what.
 */
public class ServiceDiscoveryTask extends AnalysisTask {
    public ServiceDiscoveryTask(Context context, RequestClient requestClient, ScanConfig config) {
        super(context, requestClient, "ServiceDiscoveryTask");
    }

    @Override
    protected JSONObject check() throws Exception {
        String gateway = NetworkInfo.from(context).gatewayAddress;
        byte[] search = ("M-SEARCH * HTTP/1.1\r\nHOST: " + gateway + ":1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\nST: ssdp:all\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII);
        JSONArray responses = new JSONArray();
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(1000);
            socket.send(new DatagramPacket(search, search.length, InetAddress.getByName(gateway), 1900));
            byte[] buffer = new byte[2048];
            while (true) {
                DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                socket.receive(answer);
                responses.put(new JSONObject().put("from", answer.getAddress().getHostAddress())
                        .put("response", new String(buffer, 0, answer.getLength(), StandardCharsets.US_ASCII)));
            }
        } catch (SocketTimeoutException done) {
            return new JSONObject().put("searched", gateway).put("responses", responses);
        }
    }
}
