/*
 * Wraps one Volley request queue for every call to the backend at baseUrl, and each request
 * carries the API key in an "X-RT-API-KEY" header. Analysis commands go through a serialised
 * queue: enqueueCommand appends to pendingCommands, and sendNextBatch sends at most one batch at a
 * time, made of consecutive commands that share an analysis id. batchSize doubles after a
 * successful batch, and a failed batch is put back at the front after 100 ms at half its size.
 * pendingCommands, inFlight and batchSize are shared between callers and Volley's response
 * listeners, and they are only touched under this instance's lock. The other methods each send a
 * single request and report the parsed value, or null or false, to a callback.
 */
package com.garnolix.androidsdk.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.garnolix.androidsdk.GarnoLixApi;
import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.androidsdk.SafeRunnable;
import com.garnolix.androidsdk.helpers.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpApi {
    /**
     * Built once in the constructor from the given context, and every request this class makes is
     * added to it.
     */
    private RequestQueue requestQueue;
    private final String apiKey;
    private final String baseUrl;

    /**
     * Holds the most recent server-list request so cancelServerListRequest can reach it; each
     * getServerList call overwrites it, so only the latest one can be cancelled.
     */
    StringRequest serverListRequest;
    private Context context;

    /**
     * Endpoint paths such as "/analysis" are appended to baseUrl with no separator added, so a
     * trailing slash in baseUrl would produce a doubled slash.
     */
    public HttpApi(Context context, String baseUrl, String apiKey) {
        this.context = context;
        this.baseUrl = baseUrl;
        this.apiKey = apiKey;
        this.requestQueue = Volley.newRequestQueue(context);
    }

    /**
     * FIFO of analysis commands not yet sent. A failed batch is pushed back at the head, so
     * commands keep their original order across retries.
     */
    LinkedList<AnalysisCommand> pendingCommands = new LinkedList<>();
    /**
     * True from the moment a batch is taken until its success response or its delayed retry runs.
     * While it is set, sendNextBatch returns at once, so at most one bulk request is outstanding.
     */
    boolean inFlight = false;
    /**
     * Upper bound on commands per bulk request. It starts at 1, grows after each success and
     * shrinks after each failure; see the response handlers in sendAnalysisBatch.
     */
    int batchSize = 1;
    /**
     * One queued command. The ids go into the request headers, body is sent under "body", and
     * callback receives the whole bulk response.
     */
    private class AnalysisCommand {
        final String command;
        final UUID clientId;
        final String analysisId;
        final JSONObject body;
        final GarnoLixCallback<JSONObject> callback;
        public AnalysisCommand(String command, UUID clientId, String analysisId, JSONObject body, GarnoLixCallback<JSONObject> callback) {
            this.command = command;
            this.clientId = clientId;
            this.analysisId = analysisId;
            this.body = body;
            this.callback = callback;
        }
    }

    /**
     * Invoked with null each time sendNextBatch finds nothing in flight and the queue empty. It is
     * called directly on the current thread, not posted through a Handler.
     */
    GarnoLixCallback<Void> idleCallback;
    public void setIdleCallback(GarnoLixCallback<Void> callback) {
        this.idleCallback = callback;
    }

    /**
     * Appends the command and then tries to send. If a batch is already in flight, the command
     * waits in the queue and is picked up when that batch resolves.
     */
    public synchronized void enqueueCommand(String command, UUID clientId, String analysisId, JSONObject body, GarnoLixCallback<JSONObject> callback) {
        AnalysisCommand cmd = new AnalysisCommand(command, clientId, analysisId, body, callback);
        pendingCommands.addLast(cmd);
        sendNextBatch();
    }

    /**
     * Every caller already holds the lock, either through this synchronized method or through the
     * synchronized blocks in the response handlers, and Java locks are reentrant.
     */
    private synchronized void sendNextBatch() {
        if (inFlight) return;

        // An empty queue counts as idle. This also happens after the last successful batch drains
        // the queue, so idleCallback can fire many times over one analysis.
        if (pendingCommands.size() == 0) {
            if (idleCallback != null) {
                idleCallback.onResponse(null);
            }
            return;
        }

        // Set before the batch is sent and cleared only in the response handlers or the delayed
        // retry. This stops a second batch from starting until this one resolves.
        inFlight = true;

        // a batch only holds commands of the same analysis
        String analysisId = "";
        final List<AnalysisCommand> batch = new ArrayList<>();
        // Always takes at least one command, since the queue was checked to be non-empty. It keeps
        // taking while the batch is under batchSize, commands remain, and the next command has the
        // same analysisId. Example: with batchSize 4 and the queue A1 A2 B1 A3, the batch is A1
        // A2; B1 ends the run because its id differs, and A3 stays queued behind B1.
        do {
            final AnalysisCommand cmd = pendingCommands.removeFirst();
            analysisId = cmd.analysisId;
            batch.add(cmd);
        } while (batch.size() < batchSize && pendingCommands.size() > 0 && analysisId.equals(pendingCommands.peekFirst().analysisId));

        sendAnalysisBatch(batch);
    }

    /**
     * Sends the batch as one PUT to "/analysis/handle-bulk". Exactly one of three outcomes
     * applies: success, a delayed re-queue after a bad answer, or a delayed re-queue after a
     * transport error.
     */
    private synchronized void sendAnalysisBatch(final List<AnalysisCommand> batch) {
        String urlString = baseUrl + "/analysis/handle-bulk";

        // Uses the looper of the thread building the request, or the main looper if that thread
        // has none. Both retry paths post to this handler.
        final Handler handler = GarnoLixCallback.getHandler();

        Request<String> analysisRequest = new StringRequest(
                StringRequest.Method.PUT,
                urlString,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The listener runs on Volley's delivery thread, outside the lock that
                        // enqueueCommand and sendNextBatch hold. Taking the same lock keeps the
                        // queue state consistent.
                        synchronized (HttpApi.this) {
                            if (response != null) {
                                try {
                                    JSONObject respObj = new JSONObject(response);

                                    // getBoolean throws JSONException when "success" is missing or
                                    // not a boolean. That case, an unparsable body and the
                                    // explicit throw below all fall through to the re-queue path.
                                    boolean success = respObj.getBoolean("success");

                                    if (!success) {
                                        throw new JSONException("handle-bulk answered success: false");
                                    }

                                    // Grows to twice the number of commands actually sent, but
                                    // never shrinks here. Example: 1 sent with batchSize 1 gives
                                    // 2, then 2 sent gives 4. If a batch was cut short by an
                                    // analysis id change, such as 3 sent with batchSize 8, then 6
                                    // is less than 8 and batchSize stays 8.
                                    batchSize = Math.max(batchSize, batch.size() * 2);

                                    // Cleared before sendNextBatch so that the call can actually
                                    // start the next batch.
                                    inFlight = false;

                                    // The next request starts before this batch's callbacks run.
                                    // If the queue is now empty, idleCallback fires before these
                                    // callbacks.
                                    sendNextBatch();

                                    // The callbacks run on Volley's delivery thread while this
                                    // instance's lock is still held.
                                    for (AnalysisCommand cmd : batch) {
                                        if (cmd.callback != null) {
                                            // Every command in the batch receives the same whole
                                            // response object, not a part that belongs to it
                                            // alone.
                                            cmd.callback.onResponse(respObj);
                                        }
                                    }

                                    // Returning here skips the re-queue code below, which only the
                                    // failure cases reach.
                                    return;

                                } catch (JSONException e) {
                                    // re-queued below, as a null answer is
                                }
                            }

                            // A null, unparsable or unsuccessful answer re-queues the batch after
                            // 100 ms at half its size, keeping inFlight set until then so nothing
                            // else is sent in between.
                            handler.postDelayed(new SafeRunnable() {
                                @Override
                                public void execute() {
                                    synchronized (HttpApi.this) {
                                        // Walking the batch backwards while calling addFirst puts
                                        // it back at the head in its original order. Example: for
                                        // [c1, c2, c3], adding c3, then c2, then c1 leaves c1 c2
                                        // c3 in front of anything queued since.
                                        for (int i = batch.size() - 1; i >= 0; i--) {
                                            pendingCommands.addFirst(batch.get(i));
                                        }
                                        // Halves the size of the batch that failed, with a floor
                                        // of 1. Example: 4 sent gives 2, 3 gives 1, and 1 gives
                                        // max(1, 0), which is 1. The same commands are then resent
                                        // first, in a smaller batch.
                                        batchSize = Math.max(1, batch.size() / 2);
                                        inFlight = false;
                                        sendNextBatch();
                                    }
                                }
                            }, 100);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Timeouts and HTTP error statuses arrive here. Because the retry policy
                        // below allows zero Volley retries, this re-queue is the only retry.
                        Logger.e("GarnoLix:HttpApi", "analysisRequest error: " + error);

                        // Same re-queue and halving as the null-response path, retried after 100
                        // ms, with inFlight kept set until then.
                        handler.postDelayed(new SafeRunnable() {
                            @Override
                            public void execute() {
                                synchronized (HttpApi.this) {
                                    for (int i = batch.size() - 1; i >= 0; i--) {
                                        pendingCommands.addFirst(batch.get(i));
                                    }
                                    batchSize = Math.max(1, batch.size() / 2);
                                    inFlight = false;
                                    sendNextBatch();
                                }
                            }
                        }, 100);
                    }
                }) {

            // The client and analysis ids come from the first command only. The batch is never
            // empty, because the do-while in sendNextBatch always adds one.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>(super.getHeaders());
                headers.put("X-RT-API-KEY", apiKey);
                headers.put("X-RT-CLIENT-ID", batch.get(0).clientId.toString());
                headers.put("X-RT-ANALYSIS-ID", batch.get(0).analysisId);
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=UTF-8";
            }

            // Produces {"commandList":[{"command":...,"body":...}, ...]} in batch order. A
            // JSONException leaves whatever was built so far, and getBytes uses the platform's
            // default charset.
            @Override
            public byte[] getBody() {
                JSONObject jsonObject = new JSONObject();
                try {
                    JSONArray ja = new JSONArray();
                    for (AnalysisCommand cmd : batch) {
                        JSONObject obj = new JSONObject();
                        obj.put("command", cmd.command);
                        obj.put("body", cmd.body);
                        ja.put(obj);
                    }
                    jsonObject.put("commandList", ja);
                } catch (JSONException ignored) {

                }

                return jsonObject.toString().getBytes();
            }
        };
        // A 20000 ms timeout, 0 retries and a backoff multiplier of 1, so each failure reaches the
        // error listener after a single attempt.
        analysisRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1f));
        requestQueue.add(analysisRequest);
    }

    /**
     * GET with the client id in the query string. Unlike the other methods, the result is posted
     * through postResponse to the handler captured here, so onResponse runs on the caller's looper
     * thread, or on the main thread. It delivers null on a network error, an unparsable body or a
     * missing "username", because optString falls back to its null default.
     */
    public void generateUsername(final UUID clientId, final GarnoLixCallback<String> callback) {
        final Handler handler = GarnoLixCallback.getHandler();
        String url = baseUrl + "/generate-username?clientId=" + clientId.toString();

        String testUrlString = url;
        StringRequest generateUsernameRequest = new StringRequest(
                StringRequest.Method.GET,
                testUrlString,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject responseObj = new JSONObject(response);
                            callback.postResponse(handler, responseObj.optString("username", null));
                        } catch (JSONException e) {
                            callback.postResponse(handler, null);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.postResponse(handler, null);
                    }
                }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>(super.getHeaders());
                headers.put("X-RT-API-KEY", apiKey);
                return headers;
            }
        };
        requestQueue.add(generateUsernameRequest);
    }

    /**
     * POSTs {"clientId", "eventName"} as JSON and passes the response's "success" value to the
     * callback, or false on a request error. The callback is invoked directly on Volley's delivery
     * thread.
     */
    public void trackEvent(final UUID clientId, final String event, final GarnoLixCallback<Boolean> callback) {
        String urlString = baseUrl + "/user-event";
        try {
            JSONObject params = new JSONObject();
            params.put("clientId", clientId.toString());
            params.put("eventName", event);

            JsonObjectRequest trackEventRequest = new JsonObjectRequest(JsonObjectRequest.Method.POST,
                    urlString,
                    params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                if (callback != null) {
                                    callback.onResponse(response.getBoolean("success"));
                                }
                            } catch (JSONException e) {
                                callback.onResponse(false);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (callback != null) {
                                callback.onResponse(false);
                            }
                        }
                    }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>(super.getHeaders());
                    headers.put("X-RT-API-KEY", apiKey);
                    return headers;
                }
            };
            requestQueue.add(trackEventRequest);
        } catch (JSONException e) {
            if (callback != null) {
                callback.onResponse(false);
            }
        }
    }

    /**
     * Asks the backend to open an analysis and hands the returned "analysisId" to the callback, or
     * null on a parse or network error. If the package lookup fails, appVersion stays null, and
     * Android's JSONObject.put drops a key whose value is null, so "appVersion" is then left out
     * of the body.
     */
    public void getAnalysisId(final UUID clientId, final String scanRunId, final boolean isQuickScan, final boolean isLocationPermissionDenied,
                              final boolean isLocationDisabled, final boolean isPowerSaveMode, final GarnoLixCallback<String> callback) {
        String appVersion = null;
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        final String urlString = baseUrl + "/analysis";

        final String finalAppVersion = appVersion;
        // 1 is Volley's Request.Method.POST. No retry policy is set, so Volley's default policy
        // applies to this request.
        StringRequest analysisIdRequest = new StringRequest(1, urlString, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Logger.d("HttpApi", "getAnalysisId", urlString, response);

                try {
                    JSONObject respObj = new JSONObject(response);
                    callback.onResponse(respObj.getString("analysisId"));
                } catch (JSONException e) {
                    callback.onResponse(null);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.e("GarnoLix:HttpApi", "Error getting analysisId: " + error);
                callback.onResponse(null);
            }
        }) {

            @Override
            public String getBodyContentType() {
                return "application/json; charset=UTF-8";
            }

            @Override
            public byte[] getBody() {
                // The body is rebuilt each time Volley asks for it. It describes the platform,
                // versions, run flags and device type read from android.os.Build.
                JSONObject params = new JSONObject();
                try {
                    params.put("platform", "Android");
                    params.put("osVersion", android.os.Build.VERSION.RELEASE);
                    params.put("appVersion", finalAppVersion);
                    params.put("clientVersion", GarnoLixApi.SDK_VERSION);
                    params.put("appId", context.getPackageName());
                    params.put("runId", scanRunId);
                    params.put("isQuickScan", isQuickScan);
                    params.put("locationPermissionDenied", isLocationPermissionDenied);
                    params.put("locationDisabled", isLocationDisabled);
                    params.put("batterySaverEnabled", isPowerSaveMode);

                    JSONObject deviceType = new JSONObject();
                    deviceType.put("brand", android.os.Build.BRAND);
                    deviceType.put("manufacturer", android.os.Build.MANUFACTURER);
                    deviceType.put("product", android.os.Build.PRODUCT);
                    deviceType.put("model", android.os.Build.MODEL);
                    params.put("deviceType", deviceType);

                } catch (JSONException e) {

                }

                return params.toString().getBytes();
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>(super.getHeaders());
                headers.put("X-RT-API-KEY", apiKey);
                // Only this request and the bulk analysis request carry the client id as a header;
                // the others put it in the body or the query string.
                headers.put("X-RT-CLIENT-ID", clientId.toString());
                return headers;
            }
        };

        requestQueue.add(analysisIdRequest);
    }

    /**
     * 2 is Volley's Request.Method.PUT. The map becomes a nested JSON object under "obj", next to
     * "clientId", and the callback receives the response's "success" value, or false on any error.
     */
    public void setUserProperties(final UUID clientId, final Map<String, String> map, final GarnoLixCallback<Boolean> callback) {
        try {
            String urlString = baseUrl + "/user-property";
            JSONObject postParams = new JSONObject();
            postParams.put("clientId", clientId.toString());
            postParams.put("obj", new JSONObject(map));

            JsonObjectRequest setPropertiesRequest = new JsonObjectRequest(2,
                    urlString,
                    postParams,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                if (callback != null) {
                                    callback.onResponse(response.getBoolean("success"));
                                }
                            } catch (JSONException e) {
                                if (callback != null) {
                                    callback.onResponse(false);
                                }
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            if (callback != null) {
                                callback.onResponse(false);
                            }
                        }
                    }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>(super.getHeaders());
                    headers.put("X-RT-API-KEY", apiKey);
                    return headers;
                }
            };
            requestQueue.add(setPropertiesRequest);
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onResponse(false);
        }
    }

    /**
     * PUTs to "/wifi-password-details" with the given character set as a JSON array, in the Set's
     * iteration order, and the length under "obj". Only these two values are sent.
     */
    public void sendWifiPasswordDetails(final UUID clientId, Set<String> characterSet, int length, final GarnoLixCallback<Boolean> callback) {
        try {
            String urlString = baseUrl + "/wifi-password-details";
            JSONArray passwordArray = new JSONArray();
            for (String s : characterSet) {
                passwordArray.put(s);
            }

            JSONObject wifiPasswordDetails = new JSONObject();
            wifiPasswordDetails.put("wifiPasswordSpecialCharacters", passwordArray);
            wifiPasswordDetails.put("wifiPasswordLength", length);

            JSONObject postParams = new JSONObject();
            postParams.put("clientId", clientId.toString());
            postParams.put("obj", wifiPasswordDetails);

            JsonObjectRequest setPropertiesRequest = new JsonObjectRequest(JsonObjectRequest.Method.PUT,
                    urlString,
                    postParams,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                if (callback != null) {
                                    callback.onResponse(response.getBoolean("success"));
                                }
                            } catch (JSONException e) {
                                if (callback != null) {
                                    callback.onResponse(false);
                                }
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            if (callback != null) {
                                callback.onResponse(false);
                            }
                        }
                    }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>(super.getHeaders());
                    headers.put("X-RT-API-KEY", apiKey);
                    return headers;
                }
            };
            requestQueue.add(setPropertiesRequest);
        } catch (JSONException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onResponse(false);
            }
        }
    }

    /**
     * Reads inFlight without the lock, so the value may already be stale when the caller acts on
     * it.
     */
    public boolean isInFlight() {
        return inFlight;
    }

    /**
     * Cancels only the request stored by the latest getServerList call. Volley delivers no
     * response to the listeners of a cancelled request.
     */
    public void cancelServerListRequest() {
        if (serverListRequest != null) {
            serverListRequest.cancel();
        }
    }
    /**
     * GETs "/server-list" and converts the "serverList" array with Server.fromJsonArray. The
     * callback gets the list, or null on a parse or network error, and it is called directly on
     * Volley's delivery thread.
     */
    public void getServerList(final GarnoLixCallback<List<Server>> callback) {
        final String serverListUrlStr = baseUrl + "/server-list";

        serverListRequest = new StringRequest(StringRequest.Method.GET,
                serverListUrlStr,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Logger.e("HttpApi", "getServerListResponse", serverListUrlStr, response);

                        try {
                            JSONObject jsonResponse = new JSONObject(response);

                            List<Server> servers = Server.fromJsonArray(jsonResponse.getJSONArray("serverList"));

                            callback.onResponse(servers);
                        } catch (JSONException ex) {
                            Logger.e("GarnoLix:HttpApi", "Error parsing response JSON: " + response);
                            callback.onResponse(null);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.e("GarnoLix:HttpApi", "Error getting server list: " + error);
                        callback.onResponse(null);
                    }
                }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>(super.getHeaders());
                headers.put("X-RT-API-KEY", apiKey);
                return headers;
            }
        };
        requestQueue.add(serverListRequest);
    }

    /**
     * POSTs {"clientId"} to register the client and reports the response's "success" value, or
     * false on a request error.
     */
    public void createClient(UUID clientId, final GarnoLixCallback<Boolean> callback) {
        String createClientUrl = baseUrl + "/create-client";

        try {
            JSONObject params = new JSONObject();
            params.put("clientId", clientId.toString());

            JsonObjectRequest createClientRequest = new JsonObjectRequest(JsonObjectRequest.Method.POST,
                    createClientUrl,
                    params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                if (callback != null) {
                                    callback.onResponse(response.getBoolean("success"));
                                }
                            } catch (JSONException e) {
                                callback.onResponse(false);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (callback != null) {
                                callback.onResponse(false);
                            }
                        }
                    }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>(super.getHeaders());
                    headers.put("X-RT-API-KEY", apiKey);
                    return headers;
                }
            };
            requestQueue.add(createClientRequest);
        } catch (JSONException e) {
            if (callback != null) {
                callback.onResponse(false);
            }
        }


    }

    /**
     * Sends one form-encoded POST and ignores both the response and any error, so the caller never
     * learns the outcome.
     */
    public void trackClientException(UUID clientId, boolean caught, String uncaughtException) {
        String urlString = baseUrl + "/track-client-exception";

        StringRequest trackExceptionRequest = new StringRequest(StringRequest.Method.POST, urlString, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>(super.getHeaders());
                headers.put("X-RT-API-KEY", apiKey);
                return headers;
            }

            // Volley encodes these entries into the form body. All values must be strings, which
            // is why the boolean is converted below.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("clientId", clientId.toString());
                params.put("exceptionString", uncaughtException);
                // Concatenation turns the boolean into the text "true" or "false".
                params.put("wasCaught", caught + "");
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };

        requestQueue.add(trackExceptionRequest);
    }

    /**
     * GETs "/config" and passes the nested "config" object to the callback, or null on a parse or
     * network error.
     */
    public void getClientConfig(final GarnoLixCallback<JSONObject> callback) {
        final String serverListUrlStr = baseUrl + "/config";

        Request<String> getConfigRequest = new StringRequest(StringRequest.Method.GET,
                serverListUrlStr,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Logger.e("HttpApi", "getClientConfig", serverListUrlStr, response);

                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            callback.onResponse(jsonResponse.getJSONObject("config"));
                        } catch (JSONException ex) {
                            Logger.e("GarnoLix:HttpApi", "Error parsing response JSON: " + response);
                            callback.onResponse(null);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.e("GarnoLix:HttpApi", "Error getting config: " + error);
                        callback.onResponse(null);
                    }
                }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>(super.getHeaders());
                headers.put("X-RT-API-KEY", apiKey);
                return headers;
            }
        };
        // A 10000 ms timeout with 0 retries and no backoff: one attempt, then the error listener.
        getConfigRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 0f));
        requestQueue.add(getConfigRequest);
    }

    /**
     * Sends the whole photo as Base64 text inside a JSON body, so the full encoded copy is held in
     * memory. Base64.DEFAULT wraps the output with line breaks. The callback receives "success",
     * or false on an error.
     */
    public void trackPhoto(UUID clientId, byte[] bytes, final GarnoLixCallback<Boolean> callback) {
        String urlString = baseUrl + "/user-photo";
        try {
            JSONObject params = new JSONObject();
            params.put("clientId", clientId.toString());
            String base64String = Base64.encodeToString(bytes, Base64.DEFAULT);
            params.put("base64", base64String);

            Request<JSONObject> trackPhotoRequest = new JsonObjectRequest(JsonObjectRequest.Method.POST,
                    urlString,
                    params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                if (callback != null) {
                                    callback.onResponse(response.getBoolean("success"));
                                }
                            } catch (JSONException e) {
                                callback.onResponse(false);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (callback != null) {
                                callback.onResponse(false);
                            }
                        }
                    }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>(super.getHeaders());
                    headers.put("X-RT-API-KEY", apiKey);
                    return headers;
                }
            };
            // A 15000 ms timeout with 0 retries, longer than the config request allows.
            trackPhotoRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1.0f));
            requestQueue.add(trackPhotoRequest);
        } catch (JSONException e) {
            if (callback != null) {
                callback.onResponse(false);
            }
        }
    }
}
