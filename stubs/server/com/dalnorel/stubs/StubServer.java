/*
 * Stand-in for the game's servers, which can't be had here: one small HTTP
 * server on 127.0.0.1:80, where stubs/hosts points the code's host names. It
 * answers Network.isAvailable's probe, serves the update files from a folder
 * under /update/ (patch.json, packages/<apkName>_<verName>.apk), and answers
 * race.php's POST with a reply made from the posted fields.
 */
package com.dalnorel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class StubServer {

    public static HttpServer start(final File updates) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", exchange -> reply(exchange, 200, "ok".getBytes()));
        server.createContext("/update/", exchange -> {
            File file = new File(updates, exchange.getRequestURI().getPath().substring("/update/".length()));
            if (file.isFile()) {
                reply(exchange, 200, Files.readAllBytes(file.toPath()));
            } else {
                reply(exchange, 404, "not found".getBytes());
            }
        });
        server.createContext("/race.php", exchange -> {
            String fields = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply(exchange, 200, URLDecoder.decode(fields, StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8));
        });
        server.start();
        return server;
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
