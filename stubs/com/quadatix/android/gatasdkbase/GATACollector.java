// Stand-in for the analytics server (the collector GATAAgent posts to), which cannot be had: it
// takes the form field "content" (a JSON array of records) and prints each record it receives.
package com.quadatix.android.gatasdkbase;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class GATACollector {
    /** The port of the address in res/values/strings_gata.xml (gata_host). */
    public static final int PORT = 18615;

    /** Each record received, as JSON text, in the order it came. */
    public final BlockingQueue<String> records = new LinkedBlockingQueue<String>();

    private final HttpServer server;

    private GATACollector(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                int status = receive(exchange);
                exchange.sendResponseHeaders(status, -1);
                exchange.close();
            }
        });
        server.start();
    }

    public static GATACollector start(int port) throws IOException {
        return new GATACollector(port);
    }

    public void stop() {
        server.stop(0);
    }

    private int receive(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String field : body.split("&")) {
            if (!field.startsWith("content="))
                continue;
            JsonNode array;
            try {
                array = new ObjectMapper().readTree(URLDecoder.decode(field.substring(8), "UTF-8"));
            } catch (IOException e) {
                array = null;
            }
            if (array == null || !array.isArray())
                break;
            for (JsonNode record : array) {
                System.out.println("GATA record: " + record);
                records.add(record.toString());
            }
            return 200;
        }
        System.out.println("GATA collector: no records in " + body);
        return 400;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        start(port);
        System.out.println("GATA collector on 127.0.0.1:" + port);
    }
}
