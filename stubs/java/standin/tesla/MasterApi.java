package standin.tesla;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the zones' own HTTP endpoint /api/master (JSON-RPC 2.0), on loopback: a JDK
 * HttpServer on each zone host of standin/tesla/home.json, all on one port, that hands
 * firmwareDownload (params.url) and firmwareUpgrade to the Firmware of the zone at that host and
 * answers {"result":{"status":...}}. HostApplication starts it and sets the setting zone.httpPort
 * (the code's default is HTTP's 80) to its port.
 */
public final class MasterApi {
    private static final Map<String, Firmware> zones = new ConcurrentHashMap<>();
    private static int port;

    private MasterApi() {
    }

    /** The zone of the newest stand-in home answers at its host. */
    static void register(Firmware firmware) {
        zones.put(firmware.device.host, firmware);
    }

    /** Starts the endpoints once per JVM and returns their port. */
    public static synchronized int start() {
        List<String> hosts = new ArrayList<>();
        try {
            JSONArray z = new JSONObject(Home.read("home.json")).getJSONArray("zones");
            for (int i = 0; i < z.length(); i++) {
                hosts.add(z.getJSONObject(i).getString("host"));
            }
        } catch (JSONException e) {
            throw new IllegalStateException("stand-in data", e);
        }
        for (int attempt = 0; port == 0; attempt++) {
            List<HttpServer> servers = new ArrayList<>();
            try {
                for (String host : hosts) {
                    HttpServer server = HttpServer.create(new InetSocketAddress(host, servers.isEmpty() ? 0 : port), 0);
                    port = server.getAddress().getPort();
                    servers.add(server);
                    server.createContext("/api/master", exchange -> {
                        byte[] out = answer(zones.get(host), new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                        exchange.getResponseHeaders().set("Content-Type", "application/json");
                        exchange.sendResponseHeaders(200, out.length);
                        try (OutputStream body = exchange.getResponseBody()) {
                            body.write(out);
                        }
                    });
                }
                // started from a daemon thread, so their threads are daemons too and the JVM can end
                Thread starter = new Thread(() -> servers.forEach(HttpServer::start), "tesla-http-start");
                starter.setDaemon(true);
                starter.start();
                starter.join();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            } catch (IOException e) {
                // that port is taken on another zone's address: all again on a new one
                for (HttpServer server : servers) {
                    server.stop(0);
                }
                port = 0;
                if (!(e instanceof BindException) || attempt == 10) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        return port;
    }

    /** The JSON-RPC answer of the zone to one request. */
    static String answer(Firmware zone, String request) {
        try {
            JSONObject answer = new JSONObject().put("jsonrpc", "2.0");
            JSONObject call;
            try {
                call = new JSONObject(request);
            } catch (JSONException e) {
                return answer.put("id", JSONObject.NULL).put("error", error(-32700, "Parse error")).toString();
            }
            answer.put("id", call.opt("id"));
            String method = call.optString("method");
            String status;
            synchronized (zone.device.home) {
                if ("firmwareDownload".equals(method)) {
                    String url = call.optJSONObject("params") == null ? "" : call.getJSONObject("params").optString("url");
                    status = url.isEmpty() ? "error" : zone.download(url) ? "ok" : "busy";
                } else if ("firmwareUpgrade".equals(method)) {
                    zone.install();
                    status = "ok";
                } else {
                    return answer.put("error", error(-32601, "Method not found: " + method)).toString();
                }
            }
            return answer.put("result", new JSONObject().put("status", status)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("code", code).put("message", message);
    }
}
