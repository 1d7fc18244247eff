// Stand-in for the chat identity-hash server (the maker's API server that ChatwootIdentityHashProvider
// asks for a user's identifier hash; its real host can't be reached here). It computes the hash for
// real: the lower-case hex HMAC-SHA256 of the identifier, keyed with the inbox secret it was started
// with. Runs and tests start it on 127.0.0.1 and pass url() as the chat's apiBaseUrl.
package chatwootserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class IdentityHashServer implements AutoCloseable {
    /** The path ChatwootIdentityHashProvider asks: GET PATH?portal=..&identifier=.. */
    public static final String PATH = "/api/v1/chatwoot/identifier_hash";

    private final HttpServer server;
    private final String secret;
    /** Requests answered so far. */
    public final AtomicInteger requests = new AtomicInteger();
    /** While set, every request is answered 503, as when the server is down. */
    public volatile boolean failing;

    public IdentityHashServer(String secret) throws IOException {
        this(secret, 0);
    }

    public IdentityHashServer(String secret, int port) throws IOException {
        this.secret = secret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    /** The base URL to give the chat as apiBaseUrl. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        String identifier = query.get("identifier");
        int status;
        String body;
        if (failing) {
            status = 503;
            body = "{\"error\":\"unavailable\"}";
        } else if (!"GET".equals(exchange.getRequestMethod()) || identifier == null || identifier.isEmpty()) {
            status = 400;
            body = "{\"error\":\"identifier required\"}";
        } else {
            status = 200;
            body = "{\"identifier_hash\":\"" + hmacHex(secret, identifier) + "\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String hmacHex(String key, String message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(message.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** For runs: java chatwootserver.IdentityHashServer PORT SECRET */
    public static void main(String[] args) throws IOException {
        IdentityHashServer server = new IdentityHashServer(args[1], Integer.parseInt(args[0]));
        System.out.println("identity-hash server on " + server.url());
    }
}
