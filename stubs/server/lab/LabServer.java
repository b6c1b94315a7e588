/*
 * Stand-in for the lab server behind the app's urlLab setting, which cannot be had here. It serves
 * the GET requests that the app sends (query parameters I login code, D date, E event type or MAIL,
 * V value or message, F frequency), stores each request's query as one line in the file that it is
 * given, and answers with that line.
 *
 * Start: java stubs/server/lab/LabServer.java 8765 lab-events.txt
 */
package lab;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class LabServer {
    private final HttpServer server;
    private final Path store;

    public LabServer(int port, Path store) throws IOException {
        this.store = store;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        byte[] line = ((query == null ? "" : query) + "\n").getBytes(StandardCharsets.UTF_8);
        Files.write(store, line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        exchange.sendResponseHeaders(200, line.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(line);
        }
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path store = Paths.get(args.length > 1 ? args[1] : "lab-events.txt");
        new LabServer(port, store);
        System.out.println("Lab stand-in on http://localhost:" + port + "/, storing in " + store.toAbsolutePath());
    }
}
