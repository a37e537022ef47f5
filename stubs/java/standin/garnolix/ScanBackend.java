package standin.garnolix;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the network-scan backend (the remote server the GarnoLix SDK's HttpApi talks to),
 * on 127.0.0.1 at a port of its own, under /api as the code's address is. It registers clients
 * (create-client), keeps their properties (user-property), hands out the scan config of
 * standin/garnolix/config.json (config), opens analyses (analysis) and keeps the commands sent
 * for them (analysis/handle-bulk); it names itself as the one speed-test server (server-list) and
 * serves and takes the bytes of the speed tests (download, upload). Every request is kept as
 * "METHOD /path?query" in the order it came.
 */
public final class ScanBackend {
    private static ScanBackend running;

    private final String baseUrl;
    private final JSONObject config;
    /** Client id to the properties the client has set. */
    private final Map<String, JSONObject> clients = new LinkedHashMap<>();
    /** Analysis id to {"clientId", "request", "commands"}. */
    private final Map<String, JSONObject> analyses = new LinkedHashMap<>();
    private final List<String> requests = new ArrayList<>();

    /** Starts the backend once per JVM and returns its base URL. */
    public static synchronized String start() {
        if (running == null) {
            running = new ScanBackend();
        }
        return running.baseUrl;
    }

    public static synchronized ScanBackend get() {
        return running;
    }

    private ScanBackend() {
        try (InputStream in = ScanBackend.class.getResourceAsStream("/standin/garnolix/config.json")) {
            config = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/api/", this::handle);
            server.start();
            baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Copies of the clients' properties, by client id. */
    public synchronized Map<String, JSONObject> clients() {
        return copy(clients);
    }

    /** Copies of the analyses in the order they were opened, by analysis id. */
    public synchronized Map<String, JSONObject> analyses() {
        return copy(analyses);
    }

    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().substring("/api".length());
        String query = exchange.getRequestURI().getQuery();
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] reply;
        int status = 200;
        try {
            synchronized (this) {
                requests.add(method + " " + exchange.getRequestURI());
                reply = answer(method + " " + path, query, exchange.getRequestHeaders(), body);
            }
        } catch (JSONException | RuntimeException e) {
            reply = new JSONObject(Collections.singletonMap("error", String.valueOf(e))).toString().getBytes(StandardCharsets.UTF_8);
            status = 400;
        }
        if (reply == null) {
            reply = new byte[0];
            status = 404;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private byte[] answer(String call, String query, Headers headers, byte[] body) throws JSONException {
        if (call.equals("GET /download")) {
            return new byte[Integer.parseInt(query.replace("bytes=", ""))];
        }
        JSONObject out = new JSONObject();
        if (call.equals("POST /upload")) {
            return out.put("received", body.length).toString().getBytes(StandardCharsets.UTF_8);
        }
        JSONObject in = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
        switch (call) {
            case "POST /create-client": {
                String clientId = in.getString("clientId");
                if (!clients.containsKey(clientId)) clients.put(clientId, new JSONObject());
                out.put("success", true);
                break;
            }
            case "PUT /user-property": {
                JSONObject properties = clients.get(in.getString("clientId"));
                JSONObject set = in.getJSONObject("obj");
                for (Iterator<String> keys = set.keys(); properties != null && keys.hasNext(); ) {
                    String key = keys.next();
                    properties.put(key, set.get(key));
                }
                out.put("success", properties != null);
                break;
            }
            case "GET /config":
                out.put("config", config);
                break;
            case "POST /analysis": {
                String clientId = headers.getFirst("X-RT-CLIENT-ID");
                if (!clients.containsKey(clientId)) throw new JSONException("unknown client " + clientId);
                String analysisId = UUID.randomUUID().toString();
                analyses.put(analysisId, new JSONObject().put("clientId", clientId).put("request", in).put("commands", new JSONArray()));
                out.put("analysisId", analysisId);
                break;
            }
            case "PUT /analysis/handle-bulk": {
                JSONObject analysis = analyses.get(headers.getFirst("X-RT-ANALYSIS-ID"));
                JSONArray commands = in.getJSONArray("commandList");
                for (int i = 0; analysis != null && i < commands.length(); i++) {
                    analysis.getJSONArray("commands").put(commands.getJSONObject(i));
                }
                out.put("success", analysis != null);
                break;
            }
            case "GET /server-list":
                out.put("serverList", new JSONArray().put(new JSONObject().put("url", baseUrl)));
                break;
            default:
                return null;
        }
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, JSONObject> copy(Map<String, JSONObject> map) {
        Map<String, JSONObject> copy = new LinkedHashMap<>();
        try {
            for (Map.Entry<String, JSONObject> entry : map.entrySet()) {
                copy.put(entry.getKey(), new JSONObject(entry.getValue().toString()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return copy;
    }
}
