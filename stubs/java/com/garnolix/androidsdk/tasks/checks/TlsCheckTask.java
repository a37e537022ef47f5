package com.garnolix.androidsdk.tasks.checks;

import android.content.Context;

import com.garnolix.androidsdk.api.RequestClient;
import com.garnolix.androidsdk.api.ScanConfig;
import com.garnolix.androidsdk.tasks.AnalysisTask;

import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Stands in for the GarnoLix SDK's TlsCheckTask (outside code, not to be had here): opens a TLS
 * connection to the gateway (port 443) and reports the protocol and cipher suite agreed, or why
 * the handshake did not happen.
 */
public class TlsCheckTask extends AnalysisTask {
    private final String gateway;

    public TlsCheckTask(Context context, RequestClient requestClient, ScanConfig config, String gateway) {
        super(context, requestClient, "TlsCheckTask");
        this.gateway = gateway;
    }

    @Override
    protected JSONObject check() throws Exception {
        JSONObject tls = new JSONObject().put("host", gateway).put("port", 443);
        try (SSLSocket socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket()) {
            socket.connect(new InetSocketAddress(gateway, 443), 1000);
            socket.setSoTimeout(2000);
            socket.startHandshake();
            tls.put("protocol", socket.getSession().getProtocol()).put("cipherSuite", socket.getSession().getCipherSuite());
        } catch (IOException e) {
            tls.put("error", e.toString());
        }
        return tls;
    }
}
