/*
 * Stand-in for the site's backend, which is not here: serves POST /update_token.php over HTTPS on
 * 127.0.0.1:443 for app-portal.example and backend.example (stubs/hosts points both names here, and
 * the build makes its self-signed certificate). It stores the push token of each user id, the
 * latest one winning, answers 200 when user_id and fcm_token are given and 400 when one is missing,
 * and lets its caller read back what it stored.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateTokenServer implements AutoCloseable {

    private static final char[] PASSWORD = "changeit".toCharArray();

    private final HttpsServer server;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final AtomicInteger saves = new AtomicInteger();

    private UpdateTokenServer(String keyStorePath) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStorePath)) {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/update_token.php", this::updateToken);
        server.start();
    }

    /** Starts the server with the key store that the build made (target/stub-keystore.p12). */
    public static UpdateTokenServer start(String keyStorePath) throws Exception {
        return new UpdateTokenServer(keyStorePath);
    }

    /** The latest token stored for the user id, or null. */
    public String tokenOf(String userId) {
        return tokens.get(userId);
    }

    /** How many tokens were stored. */
    public int saves() {
        return saves.get();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void updateToken(HttpExchange exchange) throws IOException {
        int code;
        String body;
        if (!"POST".equals(exchange.getRequestMethod())) {
            code = 405;
            body = "{\"status\":\"error\",\"message\":\"POST only\"}";
        } else {
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String userId = form.getOrDefault("user_id", "").trim();
            String token = form.getOrDefault("fcm_token", "").trim();
            if (userId.isEmpty() || token.isEmpty()) {
                code = 400;
                body = "{\"status\":\"error\",\"message\":\"user_id and fcm_token are required\"}";
            } else {
                tokens.put(userId, token);
                saves.incrementAndGet();
                code = 200;
                body = "{\"status\":\"success\"}";
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }
}
