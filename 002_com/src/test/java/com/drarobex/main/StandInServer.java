/*
 * Runs a JDK HttpServer on a free loopback port that answers every request with the same
 * status-200 body and appends each request's URI and User-Agent to lists, so a test can point a
 * screen at url(path) and then read back what was fetched and by which client. The constructor
 * starts serving at once, and close stops the server without waiting for open exchanges.
 */
package com.drarobex.main;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A loopback web server for the browser tests: answers every path with fixed bytes and records the requests. */
final class StandInServer implements AutoCloseable {
    /**
     * Kept so url can read the port the system chose and close can stop this instance.
     */
    final HttpServer server;
    /**
     * Copy-on-write lists because the handler appends on the server's own threads while the test
     * thread reads them; entries stay in arrival order.
     */
    final List<String> paths = new CopyOnWriteArrayList<>();
    final List<String> agents = new CopyOnWriteArrayList<>();

    StandInServer(byte[] body) throws IOException {
        // Port 0 lets the system pick a free port, and backlog 0 asks for the system default queue
        // length.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            paths.add(exchange.getRequestURI().toString());
            // A request without a User-Agent header is recorded as the text "null" rather than a
            // null entry.
            agents.add(String.valueOf(exchange.getRequestHeaders().getFirst("User-Agent")));
            // The exact length is sent up front; with an empty body that length is 0, which
            // HttpServer treats as a chunked reply.
            exchange.sendResponseHeaders(200, body.length);
            // Closing the response stream ends the exchange, so the client sees a complete reply.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /**
     * The port comes from the bound address because 0 was requested; the path is appended as
     * given, so it should start with a slash.
     */
    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
