// Stand-in for the e-repository server, which can't be had here: a small HTTP server on loopback that
// stores each uploaded file under a new id and answers that id.
package com.cz.cgm.erepository;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

/**
 * store handles every path: a POST with any Authorization header has its body copied to a file
 * named by a random UUID plus the extension query value, under a folder named by the last path
 * segment, and the id is answered as JSON; other requests get 401.
 */
public class ERepositoryServer {
    private final HttpServer server;

    /**
     * Listens on loopback on that port (0 for any free one) and stores uploads as
     * "<folder>/<repository>/<id>.<extension>".
     */
    public ERepositoryServer(int port, Path folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> store(exchange, folder));
    }

    public int start() {
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void store(HttpExchange exchange, Path folder) throws IOException {
        try (exchange; InputStream body = exchange.getRequestBody()) {
            if (!"POST".equals(exchange.getRequestMethod()) || exchange.getRequestHeaders().getFirst("Authorization") == null) {
                answer(exchange, 401, "{\"error\":\"unauthorized\"}");
                return;
            }
            String query = exchange.getRequestURI().getQuery();
            String extension = query != null && query.startsWith("extension=") ? "." + query.substring("extension=".length()) : "";
            String fileId = UUID.randomUUID().toString();
            Path target = folder.resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName().toString()).resolve(fileId + extension);
            Files.createDirectories(target.getParent());
            Files.copy(body, target);
            answer(exchange, 200, "{\"fileId\":\"" + fileId + "\"}");
        }
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = new ERepositoryServer(Integer.parseInt(args[0]), Paths.get(args[1])).start();
        System.out.println("e-repository stand-in on 127.0.0.1:" + port);
    }
}
