package com.garnolix.androidsdk.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stands in for the GarnoLix SDK's ClientType (outside code, not to be had here), its persistent
 * store: the client's UUID, made once, and per API key whether the client is registered with the
 * backend, in the SharedPreferences file "garnolix".
 */
public class ClientType {
    private final SharedPreferences prefs;

    public ClientType(Context context) {
        prefs = context.getSharedPreferences("garnolix", Context.MODE_PRIVATE);
    }

    public UUID getOrCreateUuid() {
        String uuid = prefs.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString("uuid", uuid).apply();
        }
        return UUID.fromString(uuid);
    }

    public boolean isRegistered(String apiKey) {
        return prefs.getBoolean("registered:" + apiKey, false);
    }

    public void setRegistered(String apiKey, boolean registered) {
        prefs.edit().putBoolean("registered:" + apiKey, registered).apply();
    }
}
