/*
 * Runs the whole service end to end, in a fixed order. start() sets system properties, starts
 * BackendStandIn and builds the real Spring context. Each numbered test then sends browser-style
 * GETs to the service's port and waits for the calls the service makes to the backend. The tests
 * build on each other through static state (the paired session, the pad and StatusKeeper), so
 * their order matters: signing needs the pairing made in test 5. Waiting is done by polling with a
 * 15 second limit.
 */
package de.is2.upad.events.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import de.is2.upad.UPadService;
import de.is2.upad.insigncom.IVertxManager;
import de.is2.upad.insigncom.VertxBus.Address;
import de.is2.upad.security.RSAEncryptionUtil;
import de.is2.upad.stubs.BackendStandIn;
import de.is2.upad.stubs.PadStandIn;
import de.is2.upad.util.StatusKeeper;

import io.vertx.core.eventbus.EventBus;
import io.vertx.core.eventbus.MessageConsumer;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The service as the browser uses it, in the order of a signing session: the real Spring
 * context with the pad stand-in, and the backend stand-in on loopback.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UPadServiceTest {

	/**
	 * Pins HTTP/1.1 so the client sends no h2c upgrade header to the plain HTTP server.
	 */
	private static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
	private static KeyPair backendKeys;
	private static BackendStandIn backend;
	private static AnnotationConfigApplicationContext context;
	private static PadStandIn pad;
	private static StatusKeeper status;
	private static int port;
	/** the backend's session the pad is paired with */
	private static String session;

	@BeforeAll
	static void start() throws Exception {
		// A fresh RSA key pair for each run: the public half goes to the service, and the private
		// half signs in checksum().
		backendKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		// Must be set before the context is built, because the service reads its settings when it
		// starts.
		System.setProperty("upad.backend.publickey",
				Base64.getEncoder().encodeToString(backendKeys.getPublic().getEncoded()));
		// The service takes a random port, which is read back later through
		// IVertxManager.getPort().
		System.setProperty("upad.port.random", "true");
		System.setProperty("whitelistPattern", "(http://)(localhost)(?::\\d+)?");
		// Port 0 makes BackendStandIn take a free port; its URL comes from getUrl().
		backend = new BackendStandIn(0);
		context = new AnnotationConfigApplicationContext(UPadService.class);
		pad = context.getBean(PadStandIn.class);
		status = context.getBean(StatusKeeper.class);
		port = context.getBean(IVertxManager.class).getPort();
		// The HTTP server comes up after the context is built, so the test waits until a TCP
		// connect to the port succeeds.
		await(() -> {
			try (Socket socket = new Socket("localhost", port)) {
				return true;
			} catch (IOException e) {
				return false;
			}
		});
	}

	@AfterAll
	static void stop() {
		context.close();
	}

	/**
	 * Sends a request with no body and a 10 second timeout; the Origin header is added only when
	 * one is given, for the CORS test.
	 */
	private static HttpResponse<byte[]> send(String method, String path, String origin) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
				.method(method, BodyPublishers.noBody()).timeout(Duration.ofSeconds(10));
		if (origin != null) {
			request.header("Origin", origin);
		}
		return client.send(request.build(), BodyHandlers.ofByteArray());
	}

	/** GETs a path as the browser does: true for the success pixel, false for the error PNG. */
	private static boolean get(String path) throws Exception {
		HttpResponse<byte[]> response = send("GET", path, null);
		assertEquals(200, response.statusCode());
		String start = new String(response.body(), 0, 4, StandardCharsets.ISO_8859_1);
		assertTrue(start.equals("GIF8") || start.equals("\u0089PNG"), start);
		return start.equals("GIF8");
	}

	/**
	 * Polls every 50 ms and fails the test once 15 seconds pass without the condition holding.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(50);
		}
	}

	/**
	 * Counts the JSON bodies that BackendStandIn recorded for a path and that match the predicate.
	 */
	private static long calls(String path, Predicate<JsonObject> body) {
		return backend.calls(path).stream().filter(body).count();
	}

	private static void awaitCall(String path, Predicate<JsonObject> body) throws InterruptedException {
		await(() -> calls(path, body) > 0);
	}

	/**
	 * Matches a body whose nested notification has the given notificationid.
	 */
	private static Predicate<JsonObject> notification(String notificationId) {
		return body -> notificationId.equals(body.getJsonObject("notification").getString("notificationid"));
	}

	private static Predicate<JsonObject> token(String token) {
		return body -> token.equals(body.getString("pairingToken"));
	}

	/**
	 * Signs the UTF-8 text with SHA256withRSA and the private key, as Base64, which is what
	 * RSAEncryptionUtil verifies.
	 */
	private static String checksum(String text) throws Exception {
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(backendKeys.getPrivate());
		signature.update(text.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(signature.sign());
	}

	/**
	 * Builds the metadata for the current session. signatureid is "sig-" plus docid and the page
	 * is 2. The tests pass publickey either as KEY alone or as KEY::: followed by checksum("KEY").
	 */
	private static String metadata(String docid, String publickey) {
		return new JsonObject().put("sessionid", session).put("docid", docid).put("signatureid", "sig-" + docid)
				.put("position", new JsonObject().put("page", 2).put("x", 10).put("y", 20).put("width", 100).put("height", 40))
				.put("vorname", "Anna").put("nachname", "Muster").put("publickey", publickey).encode();
	}

	/** Pairs with a new session of the backend, as the browser does with the link the backend gives. */
	private static void pair() throws Exception {
		JsonObject newSession = backend.newSession();
		session = newSession.getString("sessionid");
		// The link has a # between the code and the URL. It is sent as %23, because a raw # would
		// start a URL fragment and never reach the server.
		assertTrue(get("/" + newSession.getString("link").replace("#", "%23") + "insignpadend"));
		// Waiting for two registerclient calls with this session, not one, means polling for the
		// session has gone on past its first request.
		await(() -> calls("rest/signprocess/registerclient", body -> session.equals(body.getString("sessionid"))) >= 2);
	}

	/** The backend asks for a signature, the pad signs and the browser's /ready sees it. */
	private static void sign(String docid, String publickey) throws Exception {
		// The notification is queued for the session and picked up by the service's registerclient
		// polling; the pad turns busy once the signing starts.
		backend.queue(session, "UNTERSCHRIFT_METADATEN", metadata(docid, publickey));
		await(pad::isBusy);
		assertTrue(get("/ready"));
	}

	@Test
	@Order(1)
	void startsAndAnswersOverHttp() throws Exception {
		// Before detection, /idle answers with the error PNG.
		assertFalse(get("/idle"));
	}

	@Test
	@Order(2)
	void aSecondStartIsRefused() {
		// A second context in the same JVM fails while creating its beans, because the lock file
		// is already held. getMostSpecificCause reaches the IllegalStateException and its message.
		BeanCreationException e = assertThrows(BeanCreationException.class,
				() -> new AnnotationConfigApplicationContext(UPadService.class));
		assertEquals("The U-Pad service is running already on this machine.", e.getMostSpecificCause().getMessage());
	}

	@Test
	@Order(3)
	void preflightAnswersAWhitelistedOriginOnly() throws Exception {
		HttpResponse<byte[]> response = send("OPTIONS", "/ready", "http://localhost:8080");
		assertEquals("http://localhost", response.headers().firstValue("Access-Control-Allow-Origin").get());
		assertEquals("GET, PUT, POST, OPTIONS", response.headers().firstValue("Access-Control-Allow-Methods").get());
		// For an origin outside the whitelist the service gives no answer, so send fails with an
		// IOException instead of returning a status.
		assertThrows(IOException.class, () -> send("OPTIONS", "/ready", "http://elsewhere.org"));
	}

	@Test
	@Order(4)
	void detectionSetsUpThePadWhichShowsThePort() throws Exception {
		assertTrue(get("/detection"));
		// pad.shown records what the pad displayed; after detection it shows "code " followed by
		// the HTTP port.
		await(() -> pad.shown.contains("code " + port));
		assertTrue(pad.isAvailable());
	}

	@Test
	@Order(5)
	void pairingWithACodeTheBackendIssued() throws Exception {
		// A link with neither code nor URL is refused with the error PNG.
		assertFalse(get("/insignpad://insignpadend"));
		get("/insignpad://000000%23" + backend.getUrl() + "insignpadend");
		// The service passes even an unknown code such as 000000 on to pairmobile.
		awaitCall("rest/mobilepairing/pairmobile", body -> "000000".equals(body.getString("pairingCode")));
		Thread.sleep(500);
		// The half-second wait lets the refusal arrive; no pairing result is stored after it.
		assertNull(status.getPairingResult());
		pair();
	}

	@Test
	@Order(6)
	void signingWithTheBackendsMetadata() throws Exception {
		// Gives the pad three x,y pen points for the next signature; the property is read while
		// the test runs.
		System.setProperty("upad.standin.points", "1,1 5,5 9,3");
		// The checksum signs KEY with the backend key, so the request is accepted,
		// SMARTPHONE_READY is sent, and the ids and page are stored.
		sign("doc-1", "KEY:::" + checksum("KEY"));
		awaitCall("rest/signprocess/sendnotify", notification("SMARTPHONE_READY"));
		assertEquals("doc-1", status.getDocID());
		assertEquals("sig-doc-1", status.getSignatureID());
		assertEquals(2, status.getPositionobj().getPage());
	}

	@Test
	@Order(7)
	void confirmSendsTheSignatureOnlyWithPenPoints() throws Exception {
		get("/confirm");
		// The body must carry the session, the ids, page 2, and the token and user of the stored
		// pairing result.
		awaitCall("rest/store/signature", body -> session.equals(body.getString("sessionid"))
				&& "doc-1".equals(body.getString("docid")) && "sig-doc-1".equals(body.getString("signatureid"))
				&& body.getJsonObject("position").getInteger("page") == 2
				&& status.getPairingResult().getPairingToken().equals(body.getString("pairingToken"))
				&& status.getPairingResult().getUserID().equals(body.getString("user")));
		await(() -> !pad.isBusy());

		// Without pen points, /confirm ends the signing but stores nothing. A bare KEY without a
		// checksum is still accepted, as sign() reaching /ready shows.
		System.clearProperty("upad.standin.points");
		sign("doc-2", "KEY");
		get("/confirm");
		await(() -> !pad.isBusy());
		Thread.sleep(500);
		// After the pad is idle plus half a second, no body for doc-2 has reached the backend.
		assertEquals(0, calls("rest/store/signature", body -> "doc-2".equals(body.getString("docid"))));
	}

	@Test
	@Order(8)
	void cancelFromTheBrowserAndFromTheBackend() throws Exception {
		sign("doc-3", "KEY");
		get("/cancel");
		// Cancelling from the browser is reported to the backend as UNTERSCHRIFT_ABBRUCH.
		awaitCall("rest/signprocess/sendnotify", notification("UNTERSCHRIFT_ABBRUCH"));
		await(() -> !pad.isBusy());

		sign("doc-4", "KEY");
		// polls counts the registerclient calls so far. After the backend's cancel, at least two
		// more calls show that polling goes on.
		int polls = backend.calls("rest/signprocess/registerclient").size();
		backend.queue(session, "UNTERSCHRIFT_ABBRUCH", "");
		await(() -> !pad.isBusy());
		await(() -> backend.calls("rest/signprocess/registerclient").size() > polls + 1);
	}

	@Test
	@Order(9)
	void deleteClearsThePadAndShowbuttonsAnswersWhileItIsThere() throws Exception {
		NotificationSender sender = context.getBean(NotificationSender.class);
		System.setProperty("upad.standin.points", "1,1 5,5");
		sign("doc-5", "KEY");
		// hasSignature is true once the pad has given points; after /delete it turns false.
		assertTrue(sender.hasSignature());
		get("/delete");
		await(() -> !sender.hasSignature());
		assertTrue(get("/showbuttons"));
	}

	@Test
	@Order(10)
	void getstatusUnpairsOnceTheBackendNoLongerKnowsTheToken() throws Exception {
		String token = status.getPairingResult().getPairingToken();
		get("/getstatus");
		// While the backend still knows the token, checktoken leads to no unpair.
		awaitCall("rest/mobilepairing/checktoken", token(token));
		Thread.sleep(500);
		assertEquals(0, calls("rest/mobilepairing/unpair", token(token)));

		// the pairing ends on the backend's side
		client.send(HttpRequest.newBuilder(URI.create(backend.getUrl() + "rest/mobilepairing/unpair"))
				.POST(BodyPublishers.ofString(new JsonObject().put("pairingToken", token).encode())).build(),
				BodyHandlers.discarding());
		get("/getstatus");
		// Two unpair calls with the token are expected: the test's own, then the service's after
		// the failed check.
		await(() -> calls("rest/mobilepairing/unpair", token(token)) == 2);
	}

	@Test
	@Order(11)
	void killUnpairsAndStopsThePad() throws Exception {
		// Pairs again, since test 10 ended the pairing.
		pair();
		String token = status.getPairingResult().getPairingToken();
		// Only the entries shown after /kill are searched for "stopped".
		int shown = pad.shown.size();
		get("/kill");
		awaitCall("rest/mobilepairing/unpair", token(token));
		await(() -> pad.shown.subList(shown, pad.shown.size()).contains("stopped"));
	}

	@Test
	@Order(12)
	void signingIsCancelledWhenTheChecksumFails() throws Exception {
		pair();
		// The checksum signs OTHER, not KEY, so verification fails. After a second, /ready is an
		// error, the pad is idle and docID is not doc-6.
		backend.queue(session, "UNTERSCHRIFT_METADATEN", metadata("doc-6", "KEY:::" + checksum("OTHER")));
		Thread.sleep(1000);
		assertFalse(get("/ready"));
		assertFalse(pad.isBusy());
		assertNotEquals("doc-6", status.getDocID());
	}

	@Test
	@Order(13)
	void anErrorWhileHandlingAnEventIsReportedAndEndsThePairing() throws Exception {
		String token = status.getPairingResult().getPairingToken();
		// Content that is not JSON makes the event handling fail. The service sends FEHLER titled
		// with the pad error key plus ".title", then unpairs.
		backend.queue(session, "UNTERSCHRIFT_METADATEN", "no metadata");
		awaitCall("rest/signprocess/sendnotify", notification("FEHLER").and(body -> "upad.error.pad.title"
				.equals(body.getJsonObject("notification").getString("notificationTitle"))));
		awaitCall("rest/mobilepairing/unpair", token(token));
	}

	@Test
	@Order(14)
	void aFailedRequestIsRetriedThreeTimes() throws Exception {
		// A socket that accepts and closes each connection at once, so every attempt fails;
		// attempts counts the connections.
		try (ServerSocket closing = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			AtomicInteger attempts = new AtomicInteger();
			new Thread(() -> {
				try {
					while (true) {
						closing.accept().close();
						attempts.incrementAndGet();
					}
				} catch (IOException e) {
					// closed
				}
			}).start();
			context.getBean(RequestHelper.class).doHTTPJSONRequest("{}", "127.0.0.1:" + closing.getLocalPort() + "/",
					Address.RESPONSE_PROCESS, "sendnotify");
			// One request plus three retries makes four connections; still four 1.5 seconds later
			// means the retrying stopped.
			await(() -> attempts.get() == 4);
			Thread.sleep(1500);
			assertEquals(4, attempts.get());
		}
	}

	@Test
	@Order(15)
	void aRedirectIsFollowedAndAnAnswerThatIsNoJsonIsAnError() throws Exception {
		// A server that answers /moved with a 307 to the backend's sendnotify, and every other
		// path with 502 and an HTML body.
		HttpServer moved = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		moved.createContext("/", exchange -> {
			byte[] answer = "<html>Bad Gateway</html>".getBytes(StandardCharsets.UTF_8);
			if (exchange.getRequestURI().getPath().equals("/moved")) {
				exchange.getResponseHeaders().add("Location", backend.getUrl() + "rest/signprocess/sendnotify");
				answer = "{\"error\":0,\"moved\":true}".getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(307, answer.length);
			} else {
				exchange.sendResponseHeaders(502, answer.length);
			}
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		moved.start();
		List<JsonObject> answers = new CopyOnWriteArrayList<>();
		EventBus bus = context.getBean(IVertxManager.class).getEventBus();
		// Listening on both response addresses collects what the service puts on the bus after
		// each request.
		MessageConsumer<JsonObject> process = bus.consumer(Address.RESPONSE_PROCESS.name(), message -> answers.add(message.body()));
		MessageConsumer<JsonObject> pairing = bus.consumer(Address.RESPONSE_PAIRING.name(), message -> answers.add(message.body()));
		try {
			String url = "127.0.0.1:" + moved.getAddress().getPort() + "/";
			RequestHelper requestHelper = context.getBean(RequestHelper.class);
			requestHelper.doHTTPJSONRequest("{\"sessionid\":\"moved\"}", url + "moved", Address.RESPONSE_PROCESS, "sendnotify");
			awaitCall("rest/signprocess/sendnotify", body -> "moved".equals(body.getString("sessionid")));
			requestHelper.doHTTPJSONRequest("{}", url + "rest/mobilepairing/checktoken", Address.RESPONSE_PAIRING, "checktoken");
			// The 502 HTML answer, which is not JSON, arrives on the bus as the checktoken event
			// with error 502.
			await(() -> answers.stream().anyMatch(answer -> "checktoken".equals(answer.getString("event"))
					&& answer.getJsonObject("message").getInteger("error") == 502));
			// Exactly one sendnotify with sessionid "moved" reached the backend, so the 307 was
			// followed once with the body sent again.
			assertEquals(1, calls("rest/signprocess/sendnotify", body -> "moved".equals(body.getString("sessionid"))));
			// The 307 body with its "moved" flag is never passed on; only the target's answer
			// counts.
			assertFalse(answers.stream().anyMatch(answer -> answer.getJsonObject("message").containsKey("moved")));
		} finally {
			// Unregistering keeps these consumers from collecting messages in the tests that
			// follow.
			process.unregister();
			pairing.unregister();
			moved.stop(0);
		}
	}

	@Test
	@Order(16)
	void checksumIsTheBackendsSignatureOfTheKey() throws Exception {
		RSAEncryptionUtil rsa = context.getBean(RSAEncryptionUtil.class);
		assertTrue(rsa.checkBlockWithEncryptedChecksum("KEY", checksum("KEY")));
		assertFalse(rsa.checkBlockWithEncryptedChecksum("KEY", checksum("OTHER")));
		// A checksum that is not Base64 fails in the decoder before any verification.
		assertThrows(IllegalArgumentException.class, () -> rsa.checkBlockWithEncryptedChecksum("KEY", "not Base64!"));
	}

	@Test
	@Order(17)
	void pairingCodeParsing() throws Exception {
		HttpHandler handler = context.getBean(HttpHandler.class);
		// The link is URL-decoded, so %2F and %23 become / and #. The slash is dropped from the
		// code (12/34 gives 1234) and a slash is added to the URL. A link without # or an empty
		// link throws.
		assertTrue(handler.decodeURI("insignpad://12%2F34%23http%3A%2F%2Fbackend"));
		assertEquals("1234", status.getUpadCode().getCode());
		assertEquals("http://backend/", status.getUpadCode().getInsignURL());
		assertThrows(IllegalArgumentException.class, () -> handler.decodeURI("insignpad://1234"));
		assertThrows(IllegalArgumentException.class, () -> handler.decodeURI(""));
	}
}
