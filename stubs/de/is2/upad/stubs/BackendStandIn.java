/*
 * Stand-in for the signing backend, for tests and trial runs: a small HTTP server on loopback
 * that answers the calls the service makes under the backend's URL, and keeps its sessions,
 * pairings and notification queues in memory. Its operator side does what the signing web page
 * does on a real backend: POST /operator/session opens a session and gives its pairing link,
 * POST /operator/notify?sessionid=S&notificationid=ID queues a notification whose text is the
 * request body. It prints each call it gets. Start: main, port from -Dbackend.port (8099).
 */
package de.is2.upad.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

public class BackendStandIn {

	private final HttpServer server;
	/** issued pairing code to its session */
	private final Map<String, String> codes = new ConcurrentHashMap<>();
	/** pairing token to its session */
	private final Map<String, String> pairings = new ConcurrentHashMap<>();
	private final Map<String, BlockingDeque<JsonObject>> queues = new ConcurrentHashMap<>();
	/** pairing token to the number of its newest registerclient: an older one that still waits gives up */
	private final Map<String, AtomicInteger> polls = new ConcurrentHashMap<>();
	/** the calls it got: path and body */
	public final List<JsonObject> calls = new CopyOnWriteArrayList<>();

	public BackendStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		BackendStandIn backend = new BackendStandIn(Integer.getInteger("backend.port", 8099));
		System.out.println("[backend] listening on " + backend.getUrl());
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** Opens a session: its id, its pairing code and the pairing link for the pad. */
	public JsonObject newSession() {
		String session = UUID.randomUUID().toString();
		String code = String.valueOf(100000 + (int) (Math.random() * 900000));
		codes.put(code, session);
		queues.put(session, new LinkedBlockingDeque<>());
		return new JsonObject().put("sessionid", session).put("code", code)
				.put("link", "insignpad://" + code + "#" + getUrl());
	}

	public void queue(String session, String notificationId, String text) {
		queues.get(session).add(new JsonObject().put("clienttype", "pc").put("notificationid", notificationId)
				.put("notification", text));
	}

	/** The bodies of the calls to a path, such as "rest/signprocess/sendnotify". */
	public List<JsonObject> calls(String path) {
		return calls.stream().filter(c -> c.getString("path").equals(path)).map(c -> c.getJsonObject("body"))
				.collect(Collectors.toList());
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(1);
		String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		System.out.println("[backend] " + path + " " + text);
		JsonObject answer;
		try {
			answer = answer(path, exchange.getRequestURI().getQuery(), text);
		} catch (RuntimeException e) {
			answer = error(e.toString());
		}
		byte[] bytes = answer.encode().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private JsonObject answer(String path, String query, String text) {
		if (path.equals("operator/session")) {
			JsonObject session = newSession();
			System.out.println("[backend] pairing link: " + session.getString("link"));
			return session;
		}
		if (path.equals("operator/notify")) {
			Map<String, String> params = new HashMap<>();
			for (String param : query.split("&")) {
				String[] pair = param.split("=", 2);
				params.put(pair[0], URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
			}
			queue(params.get("sessionid"), params.get("notificationid"), text);
			return new JsonObject().put("error", 0);
		}
		JsonObject body = new JsonObject(text);
		calls.add(new JsonObject().put("path", path).put("body", body));
		String token = body.getString("pairingToken");
		switch (path) {
		case "rest/mobilepairing/pairmobile":
			String session = codes.remove(body.getString("pairingCode", ""));
			if (session == null) {
				return error("unknown pairing code");
			}
			token = UUID.randomUUID().toString();
			pairings.put(token, session);
			polls.put(token, new AtomicInteger());
			queues.get(session).addFirst(new JsonObject().put("notificationid", "SESSION_VORHANDEN"));
			return new JsonObject().put("error", 0).put("userID", "user-" + session).put("pairingToken", token)
					.put("sessionid", session);
		case "rest/mobilepairing/checktoken":
			return pairings.containsKey(token) ? new JsonObject().put("error", 0) : error("unknown token");
		case "rest/mobilepairing/unpair":
			pairings.remove(token);
			return new JsonObject().put("error", 0);
		case "rest/signprocess/registerclient":
			return waitForNotification(token);
		case "rest/signprocess/sendnotify":
		case "rest/store/signature":
			return new JsonObject().put("error", 0);
		default:
			return error("unknown call " + path);
		}
	}

	/** The session's next notification, or NO_NOTIFICATION after three seconds. */
	private JsonObject waitForNotification(String token) {
		String session = token == null ? null : pairings.get(token);
		if (session == null) {
			return error("not paired");
		}
		AtomicInteger newest = polls.get(token);
		int poll = newest.incrementAndGet();
		JsonObject notification = new JsonObject().put("notificationid", "NO_NOTIFICATION");
		long end = System.currentTimeMillis() + 3000;
		try {
			while (poll == newest.get() && System.currentTimeMillis() < end && pairings.containsKey(token)) {
				JsonObject next = queues.get(session).poll(100, TimeUnit.MILLISECONDS);
				if (next != null && poll != newest.get()) {
					queues.get(session).addFirst(next);
				} else if (next != null) {
					notification = next;
					break;
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (!pairings.containsKey(token)) {
			return error("not paired");
		}
		return new JsonObject().put("error", 0).put("sessionid", session).put("notification", notification);
	}

	private static JsonObject error(String message) {
		return new JsonObject().put("error", 1).put("message", message);
	}
}
