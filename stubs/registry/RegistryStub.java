// Stand-in for the product registry, which can't be had here. It answers GET /medicines/<code>
// from medicines.tsv beside this file (404 for an unknown code) and serves the placeholder
// pictures in images/ at /images/<name>, on a loopback port.
// Start: java stubs/registry/RegistryStub.java 8080 [folder of medicines.tsv]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class RegistryStub {
    public static HttpServer start(Path dir, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/images/";
        server.createContext("/medicines/", exchange -> {
            String code = URLDecoder.decode(exchange.getRequestURI().getRawPath().substring(11), StandardCharsets.UTF_8);
            String body = null;
            // a line: code, tab, product JSON; {base}: the image address
            for (String line : Files.readAllLines(dir.resolve("medicines.tsv"))) {
                String[] f = line.split("\t", 2);
                if (f[0].equals(code)) body = f[1].replace("{base}", base);
            }
            send(exchange, body == null ? 404 : 200, (body == null ? "{}" : body).getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/images/", exchange -> {
            Path file = dir.resolve("images").resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName().toString());
            if (Files.isRegularFile(file)) send(exchange, 200, Files.readAllBytes(file));
            else send(exchange, 404, new byte[0]);
        });
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        start(Paths.get(args.length > 1 ? args[1] : "stubs/registry"), Integer.parseInt(args[0]));
    }
}
