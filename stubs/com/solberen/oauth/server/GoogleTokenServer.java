// Stand-in for Google's OAuth 2.0 token address (GoogleOAuthConfig.TOKEN_URL), which cannot be had:
// it takes the authorization-code exchange the google-oauth-client library posts and answers with
// tokens it issues for the code, once per code.
package com.solberen.oauth.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * POST /o/oauth2/token with the form fields grant_type=authorization_code, code, redirect_uri,
 * client_id and client_secret: a random access and refresh token for the code, as JSON. A code
 * already exchanged, a missing field or another grant type gets an OAuth error
 * ({"error": ..., "error_description": ...}).
 */
public class GoogleTokenServer {

	/** The port of the address in res/values/strings_soda_settings.xml (solberen_soda_google_token_url). */
	public static final int DEFAULT_PORT = 18625;

	private final ObjectMapper mapper = new ObjectMapper();
	private final SecureRandom random = new SecureRandom();
	private final Set<String> usedCodes = new HashSet<>();
	private final HttpServer http;

	private GoogleTokenServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/o/oauth2/token", this::handle);
		http.start();
	}

	/** Starts a server; a port still held by another test run is waited for (up to ten minutes). */
	public static GoogleTokenServer start(int port) throws IOException, InterruptedException {
		long end = System.currentTimeMillis() + 600000;
		while (true) {
			try {
				return new GoogleTokenServer(port);
			} catch (BindException e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
				Thread.sleep(1000);
			}
		}
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		start(port);
		System.out.println("Google token stand-in listening on http://127.0.0.1:" + port + "/o/oauth2/token");
	}

	private void handle(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		ObjectNode reply = mapper.createObjectNode();
		int status = 400;
		String code = form.get("code");
		if (!"POST".equals(ex.getRequestMethod())) {
			status = 405;
			error(reply, "invalid_request", "POST only");
		} else if (!"authorization_code".equals(form.get("grant_type"))) {
			error(reply, "unsupported_grant_type", "grant_type " + form.get("grant_type"));
		} else if (empty(form.get("client_id")) || empty(form.get("client_secret"))) {
			status = 401;
			error(reply, "invalid_client", "client_id and client_secret are required");
		} else if (empty(code) || empty(form.get("redirect_uri"))) {
			error(reply, "invalid_request", "code and redirect_uri are required");
		} else if (!claim(code)) {
			error(reply, "invalid_grant", "code already used");
		} else {
			status = 200;
			reply.put("access_token", "ya29." + token());
			reply.put("token_type", "Bearer");
			reply.put("expires_in", 3600);
			reply.put("refresh_token", "1/" + token());
			if (form.containsKey("scope")) {
				reply.put("scope", form.get("scope"));
			}
		}
		System.out.println("Google token: " + status + " for client " + form.get("client_id") + " code " + code);
		byte[] bytes = mapper.writeValueAsBytes(reply);
		ex.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private synchronized boolean claim(String code) {
		return usedCodes.add(code);
	}

	private String token() {
		byte[] bytes = new byte[24];
		random.nextBytes(bytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	private static boolean empty(String s) {
		return s == null || s.isEmpty();
	}

	private static void error(ObjectNode reply, String error, String description) {
		reply.put("error", error);
		reply.put("error_description", description);
	}
}
