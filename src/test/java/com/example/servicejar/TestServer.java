package com.example.servicejar;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** A small server on this machine for the tests: answers every request with one body and keeps each request. */
class TestServer {

    final HttpServer server;
    final List<String[]> requests = new ArrayList<>();

    TestServer(String answer) throws IOException {
        // Port 0 lets the system pick a free port, and url() reads it back. A backlog of 0 uses
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Handlers run on the server's thread while tests read from theirs, so both sides lock
            // the list.
            synchronized (requests) {
                requests.add(new String[] {exchange.getRequestURI().getRawPath(), exchange.getRequestURI().getRawQuery(), body});
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            // The body length is known up front, so the response is sent with a fixed length.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Waits for the app's requests that are under way, then gives the query of each one sent to path. */
    List<Map<String, String>> received(String path) throws Exception {
        // An empty task is queued behind the app's requests and awaited. This throws a timeout
        // after 10 seconds.
        ClientUtil.requests.submit(() -> { }).get(10, TimeUnit.SECONDS);
        List<Map<String, String>> found = new ArrayList<>();
        synchronized (requests) {
            for (String[] request : requests) {
                // path is given without its leading slash and is compared to the raw, undecoded
                // path.
                if (request[0].equals("/" + path)) {
                    Map<String, String> query = new HashMap<>();
                    for (String pair : request[1].split("&")) {
                        // A limit of 2 keeps any further "=" inside the value. With duplicate
                        // keys, the last one wins.
                        String[] kv = pair.split("=", 2);
                        query.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
                    }
                    // The body is stored under "body", replacing any query parameter with that
                    // name.
                    query.put("body", request[2]);
                    found.add(query);
                }
            }
        }
        return found;
    }

    void stop() {
        // Stops at once, without waiting for exchanges in progress.
        server.stop(0);
    }
}
