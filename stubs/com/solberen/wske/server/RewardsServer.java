// Stand-in for the rewards (WSKE accounts and loyalty) server, which cannot be had: a small HTTP
// server on 127.0.0.1 keeping accounts, players, points, events and tokens in memory.
package com.solberen.wske.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Routes (all JSON; errors are {"code", "message"}):
 * GET  /clients/{c}/settings, /clients/{c}/players/{p}/config, /loyalty, /loyalty/redeemables,
 *      /loyalty/events, /clients/{c}/accounts/me (Authorization: Bearer token);
 * POST /clients/{c}/accounts, /accounts/login, /players/{p}/loyalty/redemptions,
 *      /loyalty/events, /marketingemail, /tokens/{network}, /tokens/{network}/remove.
 */
public class RewardsServer {

	public static final int DEFAULT_PORT = 18620;
	public static final String DEFAULT_DATA = "stubs/com/solberen/wske/server/rewards-server.json";

	private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	private static final Pattern PLAYER = Pattern.compile("/clients/([^/]+)/players/([^/]+)(/.*)?");
	private static final Pattern CLIENT = Pattern.compile("/clients/([^/]+)(/.*)");

	private final ObjectMapper mapper = new ObjectMapper();
	private final JsonNode data;
	private final HttpServer http;

	private static class Account {
		String kId, email, password, birthYear, emailOpt;
	}

	private static class Player {
		int points;
		final List<ObjectNode> events = new ArrayList<>();
		final Map<String, ObjectNode> receiptsByNonce = new HashMap<>();
		final Map<String, String> tokens = new LinkedHashMap<>();
		String marketingEmail;
		String marketingOpt = "none";
		final List<String> flagsOff = new ArrayList<>();
	}

	private static class Fail extends Exception {
		final int status, code;

		Fail(int status, int code, String message) {
			super(message);
			this.status = status;
			this.code = code;
		}
	}

	private final Map<String, Account> accounts = new HashMap<>();
	private final Map<String, Account> accountTokens = new HashMap<>();
	private final Map<String, Player> players = new HashMap<>();

	public RewardsServer(int port, File dataFile) throws IOException {
		data = mapper.readTree(dataFile);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
	}

	/**
	 * Starts a server with the default data. A port still held by another test run is waited for
	 * (up to ten minutes), so concurrent runs take turns.
	 */
	public static RewardsServer start(int port) throws IOException, InterruptedException {
		return start(port, new File(DEFAULT_DATA));
	}

	/** Starts a server with the given data file, waiting for the port like start(port). */
	public static RewardsServer start(int port, File dataFile) throws IOException, InterruptedException {
		long end = System.currentTimeMillis() + 600000;
		while (true) {
			try {
				RewardsServer server = new RewardsServer(port, dataFile);
				server.http.start();
				return server;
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

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		RewardsServer server = new RewardsServer(port, new File(args.length > 1 ? args[1] : DEFAULT_DATA));
		server.http.start();
		System.out.println("Rewards server stand-in listening on http://127.0.0.1:" + port + "/");
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
		JsonNode body = null;
		int status = 200;
		Object reply;
		try {
			byte[] bytes = ex.getRequestBody().readAllBytes();
			if (bytes.length > 0) {
				body = mapper.readTree(bytes);
			}
			synchronized (this) {
				reply = route(ex.getRequestMethod(), path, query, body,
						ex.getRequestHeaders().getFirst("Authorization"));
			}
		} catch (Fail f) {
			status = f.status;
			ObjectNode error = mapper.createObjectNode();
			if (f.code != 0) {
				error.put("code", f.code);
			}
			error.put("message", f.getMessage());
			reply = error;
		} catch (IOException | RuntimeException e) {
			status = 400;
			ObjectNode error = mapper.createObjectNode();
			error.put("message", "bad request: " + e);
			reply = error;
		}
		System.out.println("RewardsServer: " + ex.getRequestMethod() + " " + path + " -> " + status);
		byte[] out = reply == null ? new byte[0] : mapper.writeValueAsBytes(reply);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private Object route(String method, String path, Map<String, String> query, JsonNode body, String auth)
			throws Fail {
		Matcher pm = PLAYER.matcher(path);
		if (pm.matches()) {
			checkClient(pm.group(1));
			Player player = player(pm.group(2));
			String rest = pm.group(3) == null ? "" : pm.group(3);
			if (method.equals("GET") && rest.equals("/config")) {
				ObjectNode config = data.get("featureConfig").deepCopy();
				config.put("marketingOpt", player.marketingOpt);
				for (String flag : player.flagsOff) {
					config.put(flag, false);
				}
				return config;
			}
			if (method.equals("GET") && rest.equals("/loyalty")) {
				ObjectNode info = mapper.createObjectNode();
				info.put("points", player.points);
				ArrayNode networks = info.putArray("authenticatedNetworks");
				for (String network : player.tokens.keySet()) {
					networks.add(network);
				}
				return info;
			}
			if (method.equals("GET") && rest.equals("/loyalty/redeemables")) {
				ArrayNode list = mapper.createArrayNode();
				if ("1".equals(query.getOrDefault("page", "1"))) {
					for (JsonNode item : data.get("catalogue")) {
						ObjectNode row = item.deepCopy();
						row.put("canRedeem", player.points >= item.get("price").asInt());
						list.add(row);
					}
				}
				return list;
			}
			if (method.equals("POST") && rest.equals("/loyalty/redemptions")) {
				return redeem(player, body);
			}
			if (method.equals("GET") && rest.equals("/loyalty/events")) {
				ArrayNode list = mapper.createArrayNode();
				String game = query.get("game");
				if ("1".equals(query.getOrDefault("page", "1"))) {
					for (int i = player.events.size() - 1; i >= 0; i--) {
						ObjectNode event = player.events.get(i);
						if (game == null || game.equals(event.get("game").asText())) {
							list.add(event);
						}
					}
				}
				return list;
			}
			if (method.equals("POST") && rest.equals("/loyalty/events")) {
				JsonNode event = data.get("events").get(text(body, "name"));
				if (event == null) {
					throw new Fail(400, 1002, "unknown event " + text(body, "name"));
				}
				addEvent(player, event.get("points").asInt(), event.get("message").asText());
				if (event.has("turnsOff")) {
					player.flagsOff.add(event.get("turnsOff").asText());
				}
				return null;
			}
			if (method.equals("POST") && rest.equals("/marketingemail")) {
				String opt = text(body, "opt");
				String email = text(body, "email");
				if (!"in".equals(opt) && !"out".equals(opt)) {
					throw new Fail(400, 1003, "opt must be in or out");
				}
				if ("in".equals(opt) && (email == null || !EMAIL.matcher(email).matches())) {
					throw new Fail(400, 5007, "invalid email");
				}
				player.marketingOpt = opt;
				player.marketingEmail = email;
				return null;
			}
			Matcher tm = Pattern.compile("/tokens/(facebook|googleplus)(/remove)?").matcher(rest);
			if (method.equals("POST") && tm.matches()) {
				String token = text(body, "authToken");
				if (tm.group(2) == null) {
					if (token == null || token.trim().isEmpty()) {
						// 409 with no error code: the client reads the status itself.
						throw new Fail(409, 0, "token is invalid");
					}
					player.tokens.put(tm.group(1), token);
				} else {
					if (token == null || !token.equals(player.tokens.get(tm.group(1)))) {
						throw new Fail(401, 1012, "invalid token");
					}
					player.tokens.remove(tm.group(1));
				}
				return null;
			}
			throw new Fail(404, 0, "no route " + method + " " + path);
		}

		Matcher cm = CLIENT.matcher(path);
		if (cm.matches()) {
			checkClient(cm.group(1));
			String rest = cm.group(2);
			if (method.equals("GET") && rest.equals("/settings")) {
				return data.get("clientSettings");
			}
			if (method.equals("POST") && rest.equals("/accounts")) {
				return createAccount(body);
			}
			if (method.equals("POST") && rest.equals("/accounts/login")) {
				Account account = accounts.get(lower(text(body, "email")));
				if (account == null || !account.password.equals(text(body, "password"))) {
					throw new Fail(401, 5003, "bad credentials");
				}
				return loginResponse(account);
			}
			if (method.equals("GET") && rest.equals("/accounts/me")) {
				Account account = auth == null ? null : accountTokens.get(auth.replaceFirst("^Bearer ", ""));
				if (account == null) {
					throw new Fail(401, 1012, "invalid token");
				}
				ObjectNode me = mapper.createObjectNode();
				me.put("kId", account.kId);
				me.put("email", account.email);
				return me;
			}
		}
		throw new Fail(404, 0, "no route " + method + " " + path);
	}

	private Object createAccount(JsonNode body) throws Fail {
		String email = text(body, "email");
		String password = text(body, "password");
		if (email == null || !EMAIL.matcher(email).matches()) {
			throw new Fail(400, 5007, "invalid email");
		}
		if (password == null || password.length() < 6) {
			throw new Fail(400, 5006, "password needs at least 6 characters");
		}
		String birthYear = text(body, "birthYear");
		if (birthYear != null) {
			int age = Calendar.getInstance().get(Calendar.YEAR) - Integer.parseInt(birthYear);
			if (age < data.get("minimumAge").asInt()) {
				throw new Fail(403, 5002, "too young");
			}
		}
		if (accounts.containsKey(lower(email))) {
			throw new Fail(409, 5001, "duplicate user");
		}
		Account account = new Account();
		account.kId = UUID.randomUUID().toString();
		account.email = email;
		account.password = password;
		account.birthYear = birthYear;
		account.emailOpt = text(body, "emailOpt");
		accounts.put(lower(email), account);
		String playerId = text(body, "playerId");
		if (playerId != null && ("in".equals(account.emailOpt) || "out".equals(account.emailOpt))) {
			Player player = player(playerId);
			player.marketingOpt = account.emailOpt;
			player.marketingEmail = email;
		}
		return loginResponse(account);
	}

	private ObjectNode loginResponse(Account account) {
		String token = UUID.randomUUID().toString();
		accountTokens.put(token, account);
		ObjectNode response = mapper.createObjectNode();
		response.put("kId", account.kId);
		response.put("email", account.email);
		response.put("authToken", token);
		return response;
	}

	private Object redeem(Player player, JsonNode body) throws Fail {
		String nonce = text(body, "nonce");
		ArrayNode receipts = mapper.createArrayNode();
		if (nonce != null && player.receiptsByNonce.containsKey(nonce)) {
			// The same request sent twice redeems once.
			return receipts.add(player.receiptsByNonce.get(nonce));
		}
		JsonNode item = null;
		for (JsonNode candidate : data.get("catalogue")) {
			if (candidate.get("productId").asText().equals(text(body, "productId"))) {
				item = candidate;
			}
		}
		if (item == null) {
			throw new Fail(404, 1004, "unknown product");
		}
		if (player.tokens.isEmpty()) {
			throw new Fail(403, 1006, "social login required");
		}
		int price = item.get("price").asInt();
		if (player.points < price) {
			throw new Fail(402, 1007, "not enough points");
		}
		addEvent(player, -price, "Redeemed " + item.get("description").asText());
		ObjectNode receipt = mapper.createObjectNode();
		receipt.put("receiptId", UUID.randomUUID().toString());
		receipt.put("productId", item.get("productId").asText());
		receipt.put("nonce", nonce);
		receipt.put("developerPayload", text(body, "developerPayload"));
		receipt.put("cost", price);
		receipt.put("balance", player.points);
		receipt.put("created", now());
		if (nonce != null) {
			player.receiptsByNonce.put(nonce, receipt);
		}
		return receipts.add(receipt);
	}

	private void addEvent(Player player, int points, String message) {
		player.points += points;
		ObjectNode event = mapper.createObjectNode();
		event.put("created", now());
		event.put("message", message);
		event.put("game", data.get("game").asText());
		event.put("points", points);
		player.events.add(event);
	}

	private Player player(String playerId) {
		Player player = players.get(playerId);
		if (player == null) {
			player = new Player();
			player.points = data.get("startingPoints").asInt();
			players.put(playerId, player);
		}
		return player;
	}

	private void checkClient(String clientId) throws Fail {
		if (!data.get("clientId").asText().equals(clientId)) {
			throw new Fail(404, 1000, "unknown client " + clientId);
		}
	}

	private static String now() {
		SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		return df.format(new Date());
	}

	private static String text(JsonNode body, String field) {
		return body == null || !body.hasNonNull(field) ? null : body.get(field).asText();
	}

	private static String lower(String s) {
		return s == null ? null : s.toLowerCase(Locale.ENGLISH);
	}

	private static Map<String, String> parseQuery(String raw) {
		Map<String, String> query = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return query;
	}
}
