/*
 * Tests OAuth.authorize, from the authorization address it builds to the credential it returns.
 * The Recorder callback answers getAuthCode at once with a fixed code and runs tasks on the
 * calling thread, so each flow has finished when authorize returns. The Facebook configuration
 * takes the redirect value as the token with no exchange. The other configurations post the code
 * to a token address served by a local HttpServer and read a JSON or form-encoded reply. Success
 * ends in onSuccess with a credential, while a refused exchange or a bad expiry ends in onError.
 */
package com.solberen.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.api.client.auth.oauth2.Credential;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The login rules of OAuth: the authorization address, and the three ways a code becomes a credential. */
public class OAuthTest {

    /** Records what OAuth hands back; answers getAuthCode with a fixed code and runs tasks in place. */
    static class Recorder implements OAuthCallback {
        /**
         * Handed back as the authorization code on every getAuthCode call.
         */
        final String code;
        /**
         * The three arguments of the last getAuthCode call.
         */
        String authUrl, redirect, paramName;
        Credential credential;
        Exception error;

        Recorder(String code) {
            this.code = code;
        }

        public void onSuccess(Credential credential) {
            this.credential = credential;
        }

        public void onError(Exception e) {
            this.error = e;
        }

        /**
         * Records the arguments and supplies the code before returning, so authorize continues on
         * the test thread with no browser step.
         */
        public void getAuthCode(String authorizationUrl, String redirectUrl, String authCodeParamName, AuthorizationCodeCallback callback) {
            authUrl = authorizationUrl;
            redirect = redirectUrl;
            paramName = authCodeParamName;
            callback.setAuthorizationCode(code);
        }

        /**
         * Runs the three stages in order on the caller's thread, so onSuccess or onError has been
         * called by the time authorize returns.
         */
        public void execute(Task task) {
            task.doPreExecute();
            task.run();
            task.doPostExecute();
        }
    }

    private HttpServer server;
    /**
     * The request body of each token exchange, in arrival order.
     */
    private final List<String> requests = new ArrayList<>();

    /** A token address on 127.0.0.1 answering every exchange with the given status, type and body. */
    private String tokenServer(final int status, final String type, final String body) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/token", exchange -> {
            requests.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", type);
            exchange.sendResponseHeaders(status, bytes.length);
            // Closing the response stream ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/token";
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void facebookTakesTheRedirectValueAsTheTokenWithoutAnExchange() {
        Recorder callback = new Recorder("fb-token-1");
        new OAuth(new FacebookOAuthConfig("app1", "secret1", "https://fb.example/done", "email", "public_profile"))
                .authorize("player1", callback);

        // The Facebook address asks for a token directly: client_id, response_type=token, the
        // redirect unencoded and the scopes joined by %20.
        assertTrue(callback.authUrl, callback.authUrl.startsWith(FacebookOAuthConfig.AUTHORIZATION_URL + "?"));
        assertTrue(callback.authUrl, callback.authUrl.contains("client_id=app1"));
        assertTrue(callback.authUrl, callback.authUrl.contains("response_type=token"));
        assertTrue(callback.authUrl, callback.authUrl.contains("redirect_uri=https://fb.example/done"));
        assertTrue(callback.authUrl, callback.authUrl.contains("scope=email%20public_profile"));
        assertEquals("https://fb.example/done", callback.redirect);
        // The redirect's access_token value is taken as the credential itself.
        assertEquals("access_token", callback.paramName);
        assertNull(callback.error);
        assertEquals("fb-token-1", callback.credential.getAccessToken());
        // With no refresh token from the provider, the access token fills that field too.
        assertEquals("fb-token-1", callback.credential.getRefreshToken());
    }

    @Test
    public void codeIsExchangedAtTheTokenAddressAndTheJsonReplyRead() throws Exception {
        String url = tokenServer(200, "application/json",
                "{\"access_token\":\"acc\",\"refresh_token\":\"ref\",\"token_type\":\"Bearer\",\"expires_in\":60}");
        Recorder callback = new Recorder("code-7");
        // The reply is JSON here; the form-encoded tests below differ from this configuration in
        // the seventh argument, which is true there.
        new OAuth(new OAuthConfig("g1", "gs", url, "https://auth.example/auth", "http://localhost/", "code", false, "code", "s1"))
                .authorize("player1", callback);

        assertTrue(callback.authUrl, callback.authUrl.contains("response_type=code"));
        assertNull(callback.error);
        assertEquals("acc", callback.credential.getAccessToken());
        assertEquals("ref", callback.credential.getRefreshToken());
        // The token request is a form post holding the grant type, the code from the Recorder, the
        // client id and the redirect percent-encoded.
        String sent = requests.get(0);
        assertTrue(sent, sent.contains("grant_type=authorization_code"));
        assertTrue(sent, sent.contains("code=code-7"));
        assertTrue(sent, sent.contains("client_id=g1"));
        assertTrue(sent, sent.contains("redirect_uri=http%3A%2F%2Flocalhost%2F"));
    }

    @Test
    public void refusedExchangeEndsInOnError() throws Exception {
        String url = tokenServer(400, "application/json", "{\"error\":\"invalid_grant\"}");
        Recorder callback = new Recorder("stale");
        new OAuth(new OAuthConfig("g1", "gs", url, "https://auth.example/auth", "http://localhost/", "code", false, "code"))
                .authorize("player1", callback);

        // A 400 reply gives no credential, and the error's message carries the server's
        // invalid_grant.
        assertNull(callback.credential);
        assertTrue(String.valueOf(callback.error), callback.error.getMessage().contains("invalid_grant"));
    }

    @Test
    public void formEncodedReplyGivesTokenAndExpiryAndSkipsBarePairs() throws Exception {
        // In this form-encoded reply, flag has no equals sign and is skipped, while expires gives
        // the lifetime in seconds.
        String url = tokenServer(200, "text/plain", "access_token=abc&flag&expires=3600");
        Recorder callback = new Recorder("c1");
        new OAuth(new OAuthConfig("f1", "fs", url, "https://auth.example/auth", "http://localhost/", "code", true, "code"))
                .authorize("player1", callback);

        assertNull(callback.error);
        assertEquals("abc", callback.credential.getAccessToken());
        // Only an access token is given, so it also fills the refresh token.
        assertEquals("abc", callback.credential.getRefreshToken());
        // The expiry is counted from when the reply is read, so the seconds left fall slightly
        // under 3600; the 3500 bound allows 100 seconds for the test to run.
        long left = callback.credential.getExpiresInSeconds();
        assertTrue(String.valueOf(left), left > 3500 && left <= 3600);
    }

    @Test
    public void formEncodedReplyWithBadExpiryIsAnError() throws Exception {
        String url = tokenServer(200, "text/plain", "access_token=abc&expires=soon");
        Recorder callback = new Recorder("c1");
        new OAuth(new OAuthConfig("f1", "fs", url, "https://auth.example/auth", "http://localhost/", "code", true, "code"))
                .authorize("player1", callback);

        assertNull(callback.credential);
        // expires=soon cannot be parsed as a number; the NumberFormatException itself reaches
        // onError and no credential is given.
        assertTrue(String.valueOf(callback.error), callback.error instanceof NumberFormatException);
    }
}
