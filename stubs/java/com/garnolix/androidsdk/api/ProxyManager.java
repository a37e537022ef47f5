package com.garnolix.androidsdk.api;

import android.content.Context;
import android.os.Handler;

import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.androidsdk.GarnoLixProxyHandler;
import com.garnolix.androidsdk.SafeThread;
import com.garnolix.androidsdk.storage.ClientType;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.UUID;

/**
 * Stands in for the GarnoLix SDK's ProxyManager (outside code, not to be had here), which links
 * the phone to the vendor's remote proxy server, here the backend (the same setting HttpApi's
 * address comes from, system property garnolix.api.baseUrl): connect opens a TCP link to it on a
 * background thread and answers whether it opened, disconnect closes it. The handler is kept; it
 * has no member to call.
 */
public class ProxyManager {
    private Socket link;
    private GarnoLixProxyHandler handler;

    public ProxyManager(Context context, ClientType storage, HttpApi httpApi, String apiKey, UUID clientId) {
    }

    public void connect(final GarnoLixCallback<Boolean> callback) {
        final Handler caller = GarnoLixCallback.getHandler();
        new SafeThread("ProxyManager") {
            @Override
            public void run() {
                boolean linked = false;
                try {
                    URL url = new URL(System.getProperty("garnolix.api.baseUrl", "https://api.service.example/api"));
                    Socket socket = new Socket();
                    socket.connect(new InetSocketAddress(url.getHost(), url.getPort() < 0 ? url.getDefaultPort() : url.getPort()), 3000);
                    setLink(socket);
                    linked = true;
                } catch (IOException notLinked) {
                }
                if (callback != null) callback.postResponse(caller, linked);
            }
        }.start();
    }

    public void disconnect() {
        setLink(null);
    }

    public synchronized void setHandler(GarnoLixProxyHandler handler) {
        this.handler = handler;
    }

    private synchronized void setLink(Socket socket) {
        try {
            if (link != null) link.close();
        } catch (IOException ignored) {
        }
        link = socket;
    }
}
