package com.solberen.lab.net;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the game's HTTPS endpoint that SSLConnection posts to (the real server cannot be
 * had): listens on the loopback address with a key from hoc-server.p12 beside this file and answers
 * each POST with its own body, gzip-encoded as SSLRequest reads it.
 * Key "hoc" matches assets/hoc-cert.der, "hoc-expire" assets/hoc-cert-expire.der; "other" is pinned
 * by neither.
 * Run: java -cp target/classes com.solberen.lab.net.HocServer [port] [key]   (defaults 8443 hoc)
 */
public class HocServer {
    public static final String KEYSTORE = "stubs/com/solberen/lab/net/hoc-server.p12";
    private static final char[] PASSWORD = "hocserver".toCharArray();

    private final HttpsServer server;

    public HocServer(int port, String key) throws Exception {
        KeyStore all = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            all.load(in, PASSWORD);
        }
        // Only the chosen key goes into the server's key store, so it presents that certificate.
        KeyStore one = KeyStore.getInstance("PKCS12");
        one.load(null, null);
        one.setKeyEntry(key, all.getKey(key, PASSWORD), PASSWORD, all.getCertificateChain(key));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(one, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                byte[] body = exchange.getRequestBody().readAllBytes();
                System.out.println("HocServer: " + exchange.getRequestMethod() + " " + exchange.getRequestURI()
                        + " " + body.length + " bytes");
                if (!"POST".equals(exchange.getRequestMethod())) {
                    exchange.sendResponseHeaders(405, -1);
                    exchange.close();
                    return;
                }
                ByteArrayOutputStream gz = new ByteArrayOutputStream();
                try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
                    out.write(body);
                }
                exchange.getResponseHeaders().set("Content-Encoding", "gzip");
                exchange.sendResponseHeaders(200, gz.size());
                try (OutputStream out = exchange.getResponseBody()) {
                    gz.writeTo(out);
                }
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        String key = args.length > 1 ? args[1] : "hoc";
        HocServer server = new HocServer(port, key);
        System.out.println("HocServer: https://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + server.getPort() + "/ key " + key);
    }
}
