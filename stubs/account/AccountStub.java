// Stand-in for the sign-in service and the account storage, which can't be had here.
// GET /authorize?redirect_uri=R redirects to R?code=user;
// GET /token?code=C gives the token "token-C"; GET and PUT /storage with "Authorization: Bearer <token>"
// return and keep that account's copy of the data (404 while it has none, 401 without a token).
// Start: java stubs/account/AccountStub.java 8081
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves sign-in and storage on loopback with no real checks: every authorize request gets a code
 * without sign-in or consent, unlike an OAuth 2.0 server, and any header starting "Bearer token-"
 * passes, so even a token never issued keeps its own copy in the shared map.
 */
public class AccountStub {
    public static final Map<String, byte[]> storage = new ConcurrentHashMap<>();

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/authorize", exchange -> {
            exchange.getResponseHeaders().add("Location", param(exchange, "redirect_uri") + "?code=user");
            send(exchange, 302, new byte[0]);
        });
        server.createContext("/token", exchange -> {
            String code = param(exchange, "code");
            if (code.isEmpty()) send(exchange, 400, new byte[0]);
            else send(exchange, 200, ("token-" + code).getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/storage", exchange -> {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer token-")) {
                send(exchange, 401, new byte[0]);
            } else if (exchange.getRequestMethod().equals("PUT")) {
                storage.put(auth, exchange.getRequestBody().readAllBytes());
                send(exchange, 200, new byte[0]);
            } else {
                byte[] copy = storage.get(auth);
                send(exchange, copy == null ? 404 : 200, copy == null ? new byte[0] : copy);
            }
        });
        server.start();
        return server;
    }

    private static String param(HttpExchange exchange, String name) {
        for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
            if (pair.startsWith(name + "=")) return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
        }
        return "";
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }
}
