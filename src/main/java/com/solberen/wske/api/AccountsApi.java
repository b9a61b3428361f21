/*
 * Wraps the accounts and loyalty REST endpoints as blocking Java calls. Each public method builds
 * a path from URL-encoded client and player ids, picks GET or POST, and passes that path, an
 * optional bearer token, an optional JSON body and the expected response type to invoke. invoke
 * runs the whole HTTP round trip on the calling thread and turns the reply into a resource or
 * null. basePath is the only state, and it must be set before any call because every URL is
 * basePath plus a path. Failures come out as ApiException: a reply of 400 or more carries the
 * server's code and message when its body is JSON, and an I/O failure carries code 0.
 */
package com.solberen.wske.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.solberen.soda.FeatureConfig;
import com.solberen.wske.client.ApiException;
import com.solberen.wske.client.JsonUtil;
import com.solberen.wske.model.AuthTokenResource;
import com.solberen.wske.model.ConfigServerResponseResource;
import com.solberen.wske.model.LoyaltyEventInput;
import com.solberen.wske.model.LoyaltyEventResource;
import com.solberen.wske.model.LoyaltyInformationResource;
import com.solberen.wske.model.LoyaltyRedeemableResource;
import com.solberen.wske.model.LoyaltyRedemptionInput;
import com.solberen.wske.model.LoyaltyRedemptionReceipt;
import com.solberen.wske.model.PlayerConfigResource;
import com.solberen.wske.model.PlayerMarketingEmailResource;
import com.solberen.wske.model.SolberenAccountCreateResource;
import com.solberen.wske.model.SolberenAccountFindResponseResource;
import com.solberen.wske.model.SolberenAccountLoginResource;
import com.solberen.wske.model.SolberenAccountLoginResponseResource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Client for the accounts and loyalty service: every operation is one JSON request under
 * basePath, answered with a JSON body or an error body {"code", "message"}.
 */
public class AccountsApi {

	/**
	 * Starts empty, so a call made before setBasePath builds a URL with no protocol. new URL
	 * rejects that with an IOException, which invoke reports as ApiException code 0.
	 */
	private String basePath = "";

	public void setBasePath(String basePath) {
		// A trailing slash is dropped so paths can be appended as "/...".
		this.basePath = basePath.endsWith("/") ? basePath.substring(0, basePath.length() - 1) : basePath;
	}

	/**
	 * The settings request sends no Authorization header. Only getMe passes a token to invoke.
	 */
	public ConfigServerResponseResource getClientSettings(String clientId) throws ApiException {
		return invoke("GET", "/clients/" + enc(clientId) + "/settings", null, null,
				new TypeReference<ConfigServerResponseResource>() {});
	}

	public PlayerConfigResource getPlayerConfig(String clientId, String playerId) throws ApiException {
		return invoke("GET", player(clientId, playerId) + "/config", null, null,
				new TypeReference<PlayerConfigResource>() {});
	}

	public SolberenAccountLoginResponseResource createAccount(SolberenAccountCreateResource body, String clientId)
			throws ApiException {
		return invoke("POST", "/clients/" + enc(clientId) + "/accounts", null, body,
				new TypeReference<SolberenAccountLoginResponseResource>() {});
	}

	public SolberenAccountLoginResponseResource login(SolberenAccountLoginResource body, String clientId)
			throws ApiException {
		return invoke("POST", "/clients/" + enc(clientId) + "/accounts/login", null, body,
				new TypeReference<SolberenAccountLoginResponseResource>() {});
	}

	/**
	 * The token is sent as "Bearer <token>". Every other method in this class passes null and
	 * sends no such header.
	 */
	public SolberenAccountFindResponseResource getMe(String clientId, String authToken) throws ApiException {
		return invoke("GET", "/clients/" + enc(clientId) + "/accounts/me", authToken, null,
				new TypeReference<SolberenAccountFindResponseResource>() {});
	}

	public LoyaltyInformationResource getLoyaltyInformation(String clientId, String playerId) throws ApiException {
		return invoke("GET", player(clientId, playerId) + "/loyalty", null, null,
				new TypeReference<LoyaltyInformationResource>() {});
	}

	/**
	 * page is an int, so it goes into the query unencoded. The reply is read as a JSON array into
	 * a typed list.
	 */
	public List<LoyaltyRedeemableResource> getLoyaltyRedeemables(String clientId, String playerId, int page)
			throws ApiException {
		return invoke("GET", player(clientId, playerId) + "/loyalty/redeemables?page=" + page, null, null,
				new TypeReference<List<LoyaltyRedeemableResource>>() {});
	}

	public List<LoyaltyRedemptionReceipt> createLoyaltyRedemption(LoyaltyRedemptionInput body, String clientId,
			String playerId) throws ApiException {
		return invoke("POST", player(clientId, playerId) + "/loyalty/redemptions", null, body,
				new TypeReference<List<LoyaltyRedemptionReceipt>>() {});
	}

	public List<LoyaltyEventResource> getLoyaltyEvents(String clientId, String playerId, String game, int page)
			throws ApiException {
		// game is optional. For page 2 and game "a b", the query is "?page=2&game=a+b", because
		// URLEncoder writes a space as "+".
		String query = "?page=" + page + (game != null ? "&game=" + enc(game) : "");
		return invoke("GET", player(clientId, playerId) + "/loyalty/events" + query, null, null,
				new TypeReference<List<LoyaltyEventResource>>() {});
	}

	public void sendEvent(LoyaltyEventInput body, String clientId, String playerId) throws ApiException {
		// A null response type makes invoke skip parsing and return null. A reply of 400 or more
		// still throws ApiException.
		invoke("POST", player(clientId, playerId) + "/loyalty/events", null, body, null);
	}

	public void updateMarketingEmail(PlayerMarketingEmailResource body, String clientId, String playerId)
			throws ApiException {
		invoke("POST", player(clientId, playerId) + "/marketingemail", null, body, null);
	}

	public void sendToken(String network, AuthTokenResource body, String clientId, String playerId)
			throws ApiException {
		invoke("POST", player(clientId, playerId) + "/tokens/" + enc(network), null, body, null);
	}

	public void removeToken(String network, AuthTokenResource body, String clientId, String playerId)
			throws ApiException {
		invoke("POST", player(clientId, playerId) + "/tokens/" + enc(network) + "/remove", null, body, null);
	}

	/**
	 * Client "c1" and player "p/1" give "/clients/c1/players/p%2F1". Encoding each id keeps a
	 * slash inside an id from adding a path segment.
	 */
	private static String player(String clientId, String playerId) {
		return "/clients/" + enc(clientId) + "/players/" + enc(playerId);
	}

	private static String enc(String s) {
		try {
			// String.valueOf turns a null id into the text "null" instead of throwing, so that
			// text becomes the path segment.
			return URLEncoder.encode(String.valueOf(s), "UTF-8");
		} catch (IOException e) {
			// Every Java platform must support UTF-8, so this wrap only satisfies the checked
			// exception.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Sends one request; a null type means the reply body is not read as a resource.
	 */
	private <T> T invoke(String method, String path, String authToken, Object body, TypeReference<T> type)
			throws ApiException {
		// Declared outside the try so the finally block can disconnect it. It stays null if
		// opening the connection fails.
		HttpURLConnection conn = null;
		// The client settings' httpRequestTimeout as FeatureConfig stored it, else its default.
		int timeoutMillis = (int) FeatureConfig.getLong(FeatureConfig.WSKE_TIMEOUT_MILLIS);
		try {
			conn = (HttpURLConnection) new URL(basePath + path).openConnection();
			conn.setRequestMethod(method);
			// The same value bounds both connecting and each read. On HttpURLConnection, a value
			// of 0 means no limit.
			conn.setConnectTimeout(timeoutMillis);
			conn.setReadTimeout(timeoutMillis);
			conn.setRequestProperty("Accept", "application/json");
			if (authToken != null) {
				conn.setRequestProperty("Authorization", "Bearer " + authToken);
			}
			// The body is written before getResponseCode, which sends the request. setDoOutput
			// must come before getOutputStream, or getOutputStream throws.
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json");
				OutputStream out = conn.getOutputStream();
				try {
					JsonUtil.getJsonMapper().writeValue(out, body);
				} finally {
					out.close();
				}
			}

			// Network failures and timeouts throw IOException here. The outer catch reports them
			// as code 0.
			int status = conn.getResponseCode();
			// For error statuses, getInputStream throws, so the error stream is read instead.
			// getErrorStream can return null when the reply has no body, which is why null reads
			// as an empty string.
			InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
			String text = in == null ? "" : readAll(in);
			// A 404 whose body is {"code":1042,"message":"Unknown player"} becomes
			// ApiException(1042, "Unknown player"). A 502 with an HTML body fails readTree and
			// stays ApiException(502, "HTTP 502"). An empty body keeps both defaults.
			if (status >= 400) {
				int code = status;
				String message = "HTTP " + status;
				try {
					JsonNode error = JsonUtil.getJsonMapper().readTree(text);
					if (error != null && error.hasNonNull("code")) {
						code = error.get("code").asInt();
					}
					if (error != null && error.hasNonNull("message")) {
						message = error.get("message").asText();
					}
				} catch (IOException notJson) {
					// keep the HTTP status
				}
				// ApiException is not an IOException, so the catch below does not rewrap this one.
				throw new ApiException(code, message);
			}
			// An empty 200 or 204 reply returns null even when a type was given. Callers of typed
			// methods must allow for null.
			if (type == null || text.isEmpty()) {
				return null;
			}
			// A reply body that does not fit the type throws a Jackson exception, which is an
			// IOException. It therefore also ends as ApiException code 0 with the "Cannot reach"
			// message.
			return JsonUtil.getJsonMapper().readValue(text, type);
		} catch (IOException e) {
			throw new ApiException(0, "Cannot reach " + basePath + ": " + e, e);
		} finally {
			// Runs on success, on error status and on I/O failure, so every request releases its
			// connection.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Reads to end of stream in 4096-byte chunks and decodes once at the end. This way a
	 * multi-byte UTF-8 character split across two chunks still decodes correctly. The finally
	 * block closes the stream even when a read fails.
	 */
	private static String readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			int n;
			while ((n = in.read(chunk)) != -1) {
				buf.write(chunk, 0, n);
			}
			return buf.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
