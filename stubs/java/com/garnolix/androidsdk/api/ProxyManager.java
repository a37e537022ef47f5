package com.garnolix.androidsdk.api;

import android.content.Context;

import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.androidsdk.GarnoLixProxyHandler;
import com.garnolix.androidsdk.storage.ClientType;

import java.util.UUID;

/**
 * Stands in for the GarnoLix SDK's ProxyManager (outside code, not to be had here), which links
 * the phone to the vendor's remote proxy server. No remote server is played and the app never
 * calls the proxy methods, so connecting and disconnecting do nothing.
 */
public class ProxyManager {
    public ProxyManager(Context context, ClientType storage, HttpApi httpApi, String apiKey, UUID clientId) {
    }

    public void connect(GarnoLixCallback<Boolean> callback) {
    }

    public void disconnect() {
    }

    public void setHandler(GarnoLixProxyHandler handler) {
    }
}
