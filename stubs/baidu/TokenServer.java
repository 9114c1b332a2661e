// Stand-in for Baidu's OAuth token endpoint (/oauth/2.0/token), which no machine here reaches. It
// really issues tokens: a fresh random one for each client_credentials request that names a client
// id and secret. Run it with `java stubs/baidu/TokenServer.java <port>`.
package baidu;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class TokenServer {
    public static final String TOKEN_PATH = "/oauth/2.0/token";
    /** Thirty days, in seconds. */
    private static final long EXPIRES_IN = 2592000L;

    /** Every token issued, oldest first. */
    public final List<String> issued = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    public TokenServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }

        int status;
        String body;
        // Any non-empty client id and secret get a token here, where Baidu's endpoint issues
        // tokens only for registered credentials.
        if (TOKEN_PATH.equals(exchange.getRequestURI().getPath())
                && "client_credentials".equals(query.get("grant_type"))
                && !query.getOrDefault("client_id", "").isEmpty()
                && !query.getOrDefault("client_secret", "").isEmpty()) {
            byte[] bytes = new byte[24];
            random.nextBytes(bytes);
            String token = HexFormat.of().formatHex(bytes);
            issued.add(token);
            status = 200;
            body = "{\"access_token\":\"" + token + "\",\"expires_in\":" + EXPIRES_IN + "}";
        } else {
            status = 400;
            body = "{\"error\":\"invalid_request\",\"error_description\":\"not a client_credentials token request\"}";
        }

        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        TokenServer server = new TokenServer(Integer.parseInt(args[0]));
        System.out.println("token server at http://localhost:" + server.port() + TOKEN_PATH);
    }
}
