package standin.amazon;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the sign-in service's token endpoint (OAuth 2.0 authorization-code grant with PKCE),
 * on a loopback port. It takes the form the app posts, checks grant_type=authorization_code and that
 * the code is the one the sign-in stand-in issued for the challenge of the code_verifier sent
 * ("S256." + base64url(SHA-256(verifier)), see AuthorizationManager), and answers new tokens, or 400
 * invalid_grant. It keeps the last tokens it issued.
 */
public final class TokenEndpoint {
    private static final String PATH = "/auth/O2/token";
    private static HttpServer server;
    private static volatile JSONObject issued;

    private TokenEndpoint() {
    }

    /** Starts the endpoint once; the URL the app posts to. */
    public static synchronized String start() {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            server.createContext(PATH, TokenEndpoint::token);
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    /** The tokens of the last successful exchange, null before one. */
    public static JSONObject lastIssued() {
        return issued;
    }

    private static void token(HttpExchange ex) throws IOException {
        Map<String, String> form = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String answer;
        int status;
        try {
            if ("POST".equals(ex.getRequestMethod()) && "authorization_code".equals(form.get("grant_type"))
                    && form.get("code") != null && form.get("code").equals(code(form.get("code_verifier")))) {
                JSONObject tokens = new JSONObject().put("access_token", "Atza|" + UUID.randomUUID())
                        .put("refresh_token", "Atzr|" + UUID.randomUUID()).put("token_type", "bearer").put("expires_in", 3600);
                issued = tokens;
                answer = tokens.toString();
                status = 200;
            } else {
                answer = new JSONObject().put("error", "invalid_grant")
                        .put("error_description", "The authorization code is invalid for this code_verifier").toString();
                status = 400;
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** The code the sign-in stand-in issues for the S256 challenge of this verifier. */
    private static String code(String verifier) {
        if (verifier == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.UTF_8));
            return "S256." + Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
