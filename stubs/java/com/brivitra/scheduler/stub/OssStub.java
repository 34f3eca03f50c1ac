/*
 * No request signature is checked, unlike OSS, which rejects an unsigned request to a private
 * bucket with 403.
 */
package com.brivitra.scheduler.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Aliyun OSS, serving in memory what this project's aliyun-sdk-oss client sends to an
 * IP endpoint, on paths /{bucket}/{key}: PUT stores an object, POST ?append&position=N appends when N
 * equals the object's length (0 creates it) and answers the next position, else 409
 * PositionNotEqualToLength; GET downloads an object.
 */
public class OssStub {

    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();

    public OssStub(String host, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        switch (exchange.getRequestMethod()) {
            case "PUT":
                objects.put(path, body);
                respond(exchange, 200, new byte[0]);
                break;
            // Any POST appends, whatever its query, unlike OSS, where POST also serves form
            // uploads and multi-object deletes.
            case "POST":
                append(exchange, path, body);
                break;
            case "GET":
                byte[] object = objects.get(path);
                if (object == null) {
                    respond(exchange, 404, error("NoSuchKey", "The specified key does not exist."));
                } else {
                    respond(exchange, 200, object);
                }
                break;
            // DELETE and HEAD get 405 here; OSS deletes the object or returns its metadata.
            default:
                respond(exchange, 405, error("MethodNotAllowed", "The specified method is not allowed."));
        }
    }

    private synchronized void append(HttpExchange exchange, String path, byte[] body) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        long position = Long.parseLong(query.replaceFirst(".*position=(\\d+).*", "$1"));
        byte[] object = objects.getOrDefault(path, new byte[0]);
        if (position != object.length) {
            exchange.getResponseHeaders().set("x-oss-next-append-position", String.valueOf(object.length));
            respond(exchange, 409, error("PositionNotEqualToLength", "Position is not equal to file length."));
            return;
        }
        byte[] appended = new byte[object.length + body.length];
        System.arraycopy(object, 0, appended, 0, object.length);
        System.arraycopy(body, 0, appended, object.length, body.length);
        objects.put(path, appended);
        exchange.getResponseHeaders().set("x-oss-next-append-position", String.valueOf(appended.length));
        respond(exchange, 200, new byte[0]);
    }

    private static byte[] error(String code, String message) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + message
                + "</Message><RequestId>stub</RequestId><HostId>127.0.0.1</HostId></Error>").getBytes(StandardCharsets.UTF_8);
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
