/*
 * Runs HTTPConnectActivity against a local HttpServer on a free port of 127.0.0.1. Each test
 * checks the requests the server saw and the results the activity reported to the engine. Async
 * requests and downloads finish on other threads and report through the main looper, so await
 * keeps idling the looper until the expected engine call appears. Downloads run in a started
 * service, which Launcher.runStartedServices runs before the wait. The handler logs every request
 * into requests under a lock, because it runs on server threads while tests read the list.
 */
package jp.jalrito.ubimemo.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import host.Engine;
import host.Launcher;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import jp.jalrito.ubimemo.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {
	HTTPConnectActivity http;
	HttpServer server;
	String base;
	/** Each request the server got: method, path, Authorization and X-A headers, body. */
	final List<String> requests = new ArrayList<String>();

	@Before
	public void start() throws Exception {
		http = Launcher.child(Launcher.start().get(), "TOS_HTTPConnectActivity");
		// Port 0 lets the system pick a free port; base is built from the port actually bound.
		server = serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// The log is cleared after setup, so startup calls never reach a test's expected lists.
		Engine.clear();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	HttpServer serve(HttpServer s) {
		s.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				// The body is read in full before the answer so it can be logged; a missing header
				// is logged as null.
				String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				synchronized (requests) {
					requests.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + ex.getRequestHeaders().getFirst("Authorization")
							+ " " + ex.getRequestHeaders().getFirst("X-A") + " " + body);
				}
				String path = ex.getRequestURI().getPath();
				OutputStream out = ex.getResponseBody();
				if (path.startsWith("/status/")) {
					// /status/N answers with code N, and length -1 sends no body.
					ex.sendResponseHeaders(Integer.parseInt(path.substring(8)), -1);
				} else if (path.equals("/chunked.bin")) {
					// Length 0 selects chunked transfer, so the client gets 10000 bytes with no
					// Content-Length.
					ex.sendResponseHeaders(200, 0);
					out.write(new byte[10000]);
				} else if (path.equals("/cancel.bin")) {
					// Announces 20000 bytes and sends 4096, then cancels the download from the app
					// side; the rest of the write may fail on the closed connection, and that
					// failure is ignored.
					ex.sendResponseHeaders(200, 20000);
					out.write(new byte[4096]);
					out.flush();
					http.OnDownloadError();
					try {
						out.write(new byte[20000 - 4096]);
					} catch (java.io.IOException closedByTheApp) {
					}
				} else {
					// Any other path answers hello plus the method, so hello GET is 9 bytes, the
					// length GetRequestEnd reports.
					byte[] reply = ("hello " + ex.getRequestMethod()).getBytes(StandardCharsets.UTF_8);
					ex.sendResponseHeaders(200, reply.length);
					out.write(reply);
				}
				out.close();
			}
		});
		s.start();
		return s;
	}

	/** Idles the main thread until the engine got a call that starts with the prefix. */
	static String await(String prefix) throws InterruptedException {
		// Up to 1000 rounds of 10 ms, about ten seconds, before failing with the calls seen so
		// far.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (String call : Engine.calls()) if (call.startsWith(prefix)) return call;
			Thread.sleep(10);
		}
		throw new AssertionError("no " + prefix + " in " + Arrays.asList(Engine.calls()));
	}

	@Test
	public void asyncRequestsSendHeadersAndBodiesAndReportToTheEngine() throws Exception {
		// X-A#,#1#,#Accept sends X-A: 1 and drops the Accept that has no value; no Authorization
		// is sent.
		http.GetRequest_Async(base + "/get", 1, "X-A#,#1#,#Accept");
		// The fields are result 0, an empty message, request id 1, status 200, the body and its
		// length 9.
		assertEquals("GetRequestEnd(0, , 1, 200, hello GET, 9)", await("GetRequestEnd"));
		byte[] body = "k=v".getBytes(StandardCharsets.UTF_8);
		String[] methods = { "POST", "PUT", "PATCH", "DELETE" };
		for (int i = 0; i < methods.length; i++) {
			Engine.clear();
			if (i == 0) http.PostRequest_Async(base + "/m", body, 2, "X-A#,#2");
			if (i == 1) http.PutRequest_Async(base + "/m", body, 2, "X-A#,#2");
			if (i == 2) http.PatchRequest_Async(base + "/m", body, 2, "X-A#,#2");
			if (i == 3) http.DeleteRequest_Async(base + "/m", 2, "X-A#,#2");
			String reply = "hello " + methods[i];
			assertEquals("GetRequestEnd(0, , 2, 200, " + reply + ", " + reply.length() + ")", await("GetRequestEnd"));
		}
		// The log follows call order because each request is awaited before the next one starts.
		assertEquals(Arrays.asList("GET /get null 1 ", "POST /m null 2 k=v", "PUT /m null 2 k=v", "PATCH /m null 2 k=v", "DELETE /m null 2 "), requests);
	}

	@Test
	public void failuresReportTheirKind() throws Exception {
		http.GetRequest_Async(base + "/status/204", 1, "");
		// A 204 with no body still gives result 0 and length 0.
		assertEquals("GetRequestEnd(0, , 1, 204, \\x00\\x00\\x00\\x00, 0)", await("GetRequestEnd"));
		Engine.clear();
		http.GetRequest_Async(base + "/status/404", 2, "");
		// A 404 gives result 4 with the status line as message, and a 500 gives 2.
		assertEquals("GetRequestEnd(4, 404 Not Found, 2, 404, , 0)", await("GetRequestEnd"));
		Engine.clear();
		http.PostRequest_Async(base + "/status/500", new byte[0], 3, "");
		assertTrue(await("GetRequestEnd").matches("GetRequestEnd\\(2, .*, 3, 500, .*"));
		Engine.clear();
		http.GetRequest_Async("http://bad host/", 4, "");
		// A host name with a space also gives 2, with status 0 because no server answered.
		assertTrue(await("GetRequestEnd").matches("GetRequestEnd\\(2, .*, 4, 0, .*"));
		Engine.clear();
		int closed = server.getAddress().getPort();
		server.stop(0);
		http.DeleteRequest_Async("http://127.0.0.1:" + closed + "/", 5, "");
		// A refused connection on the stopped port gives 3.
		assertTrue(await("GetRequestEnd").matches("GetRequestEnd\\(3, .*, 5, 0, .*"));
	}

	@Test
	public void theAuthorizationGoesWithTheNextRequestOnly() throws Exception {
		byte[] secret = "secret".getBytes(StandardCharsets.UTF_8), signed = "GET /x".getBytes(StandardCharsets.UTF_8);
		// The header built from token tok, nonce abc and time 1000 must match an HMAC-SHA256 of
		// the signed bytes under the secret, Base64 encoded without line wraps.
		String auth = http.CreateAuthorizationString("abc", "/x", "GET", "127.0.0.1", "80", secret, "tok", signed, 1000);
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(secret, "HmacSHA256"));
		String expected = "MAC id=\"tok\", nonce=\"1000:abc\", ts=\"1000\", mac=\"" + Base64.encodeToString(mac.doFinal(signed), Base64.NO_WRAP) + "\"";
		assertEquals(expected, auth);

		http.GetRequest_Async(base + "/a", 1, "X-A#,#1");
		await("GetRequestEnd");
		Engine.clear();
		http.GetRequest_Async(base + "/b", 2, "X-A#,#1");
		await("GetRequestEnd");
		// Only /a carries the header, so a created authorization goes with one following request
		// and /b goes without.
		assertEquals(Arrays.asList("GET /a " + expected + " 1 ", "GET /b null 1 "), requests);

		// the engine signs and sends two requests before the main thread runs either
		Thread engine = new Thread(() -> {
			http.CreateAuthorizationString("abc", "/c", "GET", "127.0.0.1", "80", secret, "c", signed, 1000);
			http.GetRequest_Async(base + "/c", 3, "");
			http.CreateAuthorizationString("abc", "/d", "GET", "127.0.0.1", "80", secret, "d", signed, 1000);
			http.GetRequest_Async(base + "/d", 4, "");
		});
		engine.start();
		engine.join();
		// Waits until the server has logged all four requests, for up to about ten seconds.
		for (int i = 0; i < 1000 && requests.size() < 4; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		List<String> signedBy = new ArrayList<String>();
		// Each of c and d must carry its own token; the split keeps method, path and MAC id, and
		// sorting removes the order in which the requests arrived.
		for (String request : requests.subList(2, requests.size())) signedBy.add(request.split(", nonce")[0]);
		Collections.sort(signedBy);
		assertEquals(Arrays.asList("GET /c MAC id=\"c\"", "GET /d MAC id=\"d\""), signedBy);
	}

	@Test
	public void blockingRequestsAnswerTheBodyOrNull() {
		// The blocking calls return the body text, and null for a 404 or a 500 instead of
		// throwing.
		assertEquals("hello GET", http.GetRequest(base + "/g"));
		assertEquals("hello POST", http.PostRequest(base + "/p", "a=1&b=2"));
		// PostRequest sends its string as the body and no X-A header.
		assertEquals("POST /p null null a=1&b=2", requests.get(1));
		assertNull(http.GetRequest(base + "/status/404"));
		assertNull(http.PostRequest(base + "/status/500", ""));
	}

	@Test
	public void downloadsWriteTheFileAndReportProgress() throws Exception {
		String out = MainActivity.LocalDocuments_Path + "/blocking.txt";
		// FileDownload writes the body to the given path before it returns.
		http.FileDownload(base + "/file.txt", out);
		assertEquals("hello GET", new String(Files.readAllBytes(new File(out).toPath()), StandardCharsets.UTF_8));

		// With a null target path the file lands in LocalData_Path/tmp under the URL's file name
		// without the query.
		http.FileDownload_Async(base + "/data/file.txt?v=2", null, 7, "X-A#,#3");
		Launcher.runStartedServices();
		assertEquals("FileReciveComplete(7)", await("FileReciveComplete"));
		// One progress report of 100 with 9 of 9 bytes, then a single completion.
		assertEquals(Arrays.asList("FileReciveProgress(100, 9, 9, 7, 9)", "FileReciveComplete(7)"), Arrays.asList(Engine.calls()));
		assertEquals("hello GET", new String(Files.readAllBytes(new File(MainActivity.LocalData_Path + "/tmp/file.txt").toPath()), StandardCharsets.UTF_8));
		assertEquals("GET /data/file.txt null 3 ", requests.get(1));
	}

	@Test
	public void aDownloadWithoutLengthCompletesOnItsLastReport() throws Exception {
		http.FileDownload_Async(base + "/chunked.bin", MainActivity.LocalDocuments_Path + "/c.bin", 8, "");
		Launcher.runStartedServices();
		assertEquals("FileReciveComplete(8)", await("FileReciveComplete"));
		List<String> calls = Arrays.asList(Engine.calls());
		// With no Content-Length, progress starts at -1, and the last report gives 100 with 10000
		// bytes and a total of 0; completion is reported exactly once.
		assertEquals(Arrays.asList("FileReciveProgress(100, 10000, 10000, 8, 0)", "FileReciveComplete(8)"), calls.subList(calls.size() - 2, calls.size()));
		assertEquals(1, Collections.frequency(calls, "FileReciveComplete(8)"));
		assertTrue(calls.get(0).startsWith("FileReciveProgress(-1, "));
		assertEquals(10000, new File(MainActivity.LocalDocuments_Path + "/c.bin").length());

		Engine.clear();
		// A 200 with no body still completes.
		http.FileDownload_Async(base + "/status/200", MainActivity.LocalDocuments_Path + "/empty.bin", 12, "");
		Launcher.runStartedServices();
		assertEquals("an empty file completes too", "FileReciveComplete(12)", await("FileReciveComplete"));
	}

	@Test
	public void cancelledAndFailedDownloadsReportErrors() throws Exception {
		http.FileDownload_Async(base + "/cancel.bin", MainActivity.LocalDocuments_Path + "/x.bin", 9, "");
		Launcher.runStartedServices();
		// A download cancelled partway ends with error kind 2, and a 404 with kind 3.
		assertEquals("FileReciveError(9, 2)", await("FileReciveError"));
		Engine.clear();
		http.FileDownload_Async(base + "/status/404", MainActivity.LocalDocuments_Path + "/y.bin", 10, "");
		Launcher.runStartedServices();
		assertEquals("FileReciveError(10, 3)", await("FileReciveError"));
	}

	@Test
	public void httpsDownloadsTrustTheBundledCertificate() throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		// The server's key pair comes from a PKCS12 resource on the test classpath.
		try (InputStream in = getClass().getResourceAsStream("/localhost.p12")) {
			keys.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "changeit".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		serve(https);
		try {
			http.FileDownload_Async("https://localhost:" + https.getAddress().getPort() + "/s.txt", MainActivity.LocalDocuments_Path + "/s.txt", 11, "");
			Launcher.runStartedServices();
			assertEquals("FileReciveComplete(11)", await("FileReciveComplete"));
		} finally {
			https.stop(0);
		}
	}

	@Test
	public void openUrlAndNetworkState() {
		// OpenUrl starts a VIEW intent carrying the URL.
		http.OpenUrl("http://127.0.0.1/page");
		Intent view = shadowOf(http).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1/page", view.getDataString());
		assertTrue(http.isConnectNetwork());
		ConnectivityManager cm = (ConnectivityManager) http.getSystemService(Context.CONNECTIVITY_SERVICE);
		// isConnectNetwork is true with the shadow's default network and false once the active
		// network info is cleared.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(http.isConnectNetwork());
	}
}
