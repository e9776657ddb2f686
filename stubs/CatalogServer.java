/*
 * Stand-in for the catalog server, which can't be had here. Run as a single-file program:
 *
 *   java stubs/CatalogServer.java <port> <catalog.json>
 *
 * It listens on the loopback address at <port> (0 picks a free one) and prints "listening on <port>".
 * The app keeps its fixed server URL; the run routes it here as an HTTP proxy (http.proxyHost and
 * http.proxyPort), so requests arrive with absolute targets and are answered by their path:
 *   /books/                  the catalog file, as UTF-8 JSON
 *   /books/geticon/<id>.png  <id>.png from the icons folder beside the catalog, 404 when there is none
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class CatalogServer {
    private static final String ICON_PREFIX = "/books/geticon/";

    public static void main(String[] args) throws IOException {
        Path catalog = Path.of(args[1]).toAbsolutePath();
        Path icons = catalog.resolveSibling("icons");
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Path icon = path.startsWith(ICON_PREFIX) && path.endsWith(".png")
                    ? icons.resolve(path.substring(ICON_PREFIX.length())).normalize() : null;
            if (path.equals("/books/")) {
                send(exchange, 200, "application/json; charset=utf-8", Files.readAllBytes(catalog));
            } else if (icon != null && icon.startsWith(icons) && Files.isRegularFile(icon)) {
                send(exchange, 200, "image/png", Files.readAllBytes(icon));
            } else {
                send(exchange, 404, "text/plain", ("not found: " + path).getBytes());
            }
        });
        server.start();
        System.out.println("listening on " + server.getAddress().getPort());
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
