package com.garnolix.androidsdk.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the GarnoLix SDK's Server (outside code, not to be had here): one entry of the
 * backend's speed-test server list, kept as the JSON object it came as; its "url" is where it
 * answers the speed tests.
 */
public class Server {
    private final JSONObject json;

    private Server(JSONObject json) {
        this.json = json;
    }

    /** Where the server answers, e.g. "http://127.0.0.1:8080/api". */
    public String getUrl() {
        return json.optString("url");
    }

    public static List<Server> fromJsonArray(JSONArray array) throws JSONException {
        List<Server> servers = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            servers.add(new Server(array.getJSONObject(i)));
        }
        return servers;
    }
}
