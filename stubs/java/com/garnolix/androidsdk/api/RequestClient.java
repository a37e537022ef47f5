package com.garnolix.androidsdk.api;

import android.content.Context;
import android.util.Pair;

import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.androidsdk.storage.ClientType;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stands in for the GarnoLix SDK's RequestClient (outside code, not to be had here). The client
 * calls map onto HttpApi: registration, config, the speed-test server list, events, user properties
 * and Wi-Fi password details go straight out; what an analysis session collects (log events, flags,
 * task results, its end) is kept and sent by flush() as commands of the session's analysis (PUT
 * /analysis/handle-bulk).
 * Task results are only kept between beginSession and pause/stopCollecting.
 */
public class RequestClient {
    private final HttpApi httpApi;
    private final UUID clientId;
    private final List<Pair<String, JSONObject>> pending = new ArrayList<>();
    private String analysisId;
    private boolean collecting;

    public RequestClient(Context context, ClientType storage, HttpApi httpApi, String apiKey, UUID clientId) {
        this.httpApi = httpApi;
        this.clientId = clientId;
    }

    public void registerClient(GarnoLixCallback<Boolean> callback) {
        httpApi.createClient(clientId, callback);
    }

    public void fetchAnalysisResult(GarnoLixCallback<JSONObject> callback) {
        httpApi.getClientConfig(callback);
    }

    public void fetchServers(GarnoLixCallback<List<Server>> callback) {
        httpApi.getServerList(callback);
    }

    public void sendValue(String event, GarnoLixCallback<Boolean> callback) {
        httpApi.trackEvent(clientId, event, callback);
    }

    public void sendValues(Map<String, String> values, GarnoLixCallback<Boolean> callback) {
        httpApi.setUserProperties(clientId, values, callback);
    }

    public void sendWifiPasswords(Set<String> specialCharacters, int length) {
        httpApi.sendWifiPasswordDetails(clientId, specialCharacters, length, null);
    }

    public synchronized void beginSession(String analysisId) {
        this.analysisId = analysisId;
        collecting = true;
    }

    public synchronized void endSession() {
        pending.add(Pair.create("end-session", new JSONObject()));
    }

    public synchronized void logEvent(String event) {
        pending.add(Pair.create("log-event", new JSONObject(Collections.singletonMap("event", event))));
    }

    public synchronized void setFlag(String name, boolean value) {
        pending.add(Pair.create("set-flag", new JSONObject(Collections.singletonMap(name, value))));
    }

    public synchronized void addResult(String task, JSONObject result) {
        if (collecting) {
            pending.add(Pair.create("task-result", new JSONObject(Collections.singletonMap(task, result))));
        }
    }

    public synchronized void pauseCollecting() {
        collecting = false;
    }

    public synchronized void stopCollecting() {
        collecting = false;
    }

    // Kept until a session has an analysis id to send them under.
    public synchronized void flush() {
        if (analysisId == null) return;
        for (Pair<String, JSONObject> command : pending) {
            httpApi.enqueueCommand(command.first, clientId, analysisId, command.second, null);
        }
        pending.clear();
    }
}
