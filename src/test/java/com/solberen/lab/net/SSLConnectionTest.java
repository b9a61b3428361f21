/*
 * Tests the request pool of SSLConnection: SendRequest returns an id, IsRequestFinished is polled
 * on it while the main looper is idled, and GetResponse reads the answer. After the two
 * certificates from the assets are pinned, HTTPS posts go to a local HocServer that presents the
 * certificate named by its key. A server whose key matches neither asset must fail the handshake,
 * yet its request still finishes with an empty answer. A plain HTTP server checks that an
 * uncompressed answer is read unchanged.
 */
package com.solberen.lab.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.solberen.lab.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class SSLConnectionTest {
    /**
     * The HocServer of the latest post, stopped after each test.
     */
    private HocServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /** Pins the two asset certificates, as BaseActivity.postInit does, and posts to the stand-in. */
    private long post(String key, String body) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SSLConnection ssl = SSLConnection.getInstance();
        ssl.InitSSLContext(activity.getAssets().open("hoc-cert.der"), activity.getAssets().open("hoc-cert-expire.der"));
        // Asked for port 0, the server reports the port it got through getPort, which the URL
        // below uses.
        server = new HocServer(0, key);
        // The address is the setting; the port is the one the server was given.
        URL setting = new URL(activity.getString(R.string.hoc_server_url));
        // Protocol, host and path come from the hoc_server_url setting, so only the port differs
        // from the configured address.
        String url = new URL(setting.getProtocol(), setting.getHost(), server.getPort(), setting.getFile()).toString();
        return finished(ssl, ssl.SendRequest(url, body.getBytes("utf-8")));
    }

    /**
     * Waits up to 20 seconds in 20 ms steps, idling the main looper on each pass so work posted
     * there can run and finish the request; returns the id so the call can feed GetResponse
     * directly.
     */
    private static long finished(SSLConnection ssl, long id) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!ssl.IsRequestFinished(id) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ssl.IsRequestFinished(id));
        return id;
    }

    @Test
    public void postToThePinnedServerReturnsItsAnswer() throws Exception {
        SSLConnection ssl = SSLConnection.getInstance();
        long id = post("hoc", "uid=7&cmd=login");
        // The server answers with the body it received, so the response equals the posted form.
        assertEquals("uid=7&cmd=login", ssl.GetResponse(id));

        // After closing, the id still counts as finished but its response reads as empty.
        ssl.CloseConnection(id);
        assertEquals("", ssl.GetResponse(id));
        assertTrue(ssl.IsRequestFinished(id));
    }

    @Test
    public void bothPinnedCertificatesAreTrustedAndAnyOtherIsRefused() throws Exception {
        SSLConnection ssl = SSLConnection.getInstance();
        // The key hoc-expire presents the second pinned certificate, which is trusted as well.
        assertEquals("a=1", ssl.GetResponse(post("hoc-expire", "a=1")));
        // Stopped here because the next post replaces the field, and only the last server is
        // stopped after the test.
        server.stop();
        // A server with a certificate neither asset holds: the handshake fails, the request
        // still finishes and its response is empty.
        assertEquals("", ssl.GetResponse(post("other", "a=1")));
    }

    @Test
    public void anUncompressedAnswerIsReadAsItIs() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        URL setting = new URL(activity.getString(R.string.hoc_server_url));
        // Port 0 on the configured host; the handler sends a body of fixed length with no content
        // encoding.
        HttpServer plain = HttpServer.create(new InetSocketAddress(setting.getHost(), 0), 0);
        plain.createContext("/", exchange -> {
            byte[] body = "ok=1".getBytes("utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        plain.start();
        try {
            SSLConnection ssl = SSLConnection.getInstance();
            // A plain http URL, so no certificate is involved.
            long id = ssl.SendRequest("http://" + setting.getHost() + ":" + plain.getAddress().getPort() + "/", "a=1".getBytes("utf-8"));
            assertEquals("ok=1", ssl.GetResponse(finished(ssl, id)));
        } finally {
            plain.stop(0);
        }
    }
}
