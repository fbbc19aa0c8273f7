/*
 * Checks that an exception reported silently through ACRA reaches an HTTP server on the loopback
 * address as a URL-encoded form that carries the stack trace and the custom data. The test points
 * CrashReportSender at a server on a free port through a system property, has ACRA report the
 * exception, and reads the queue that the server's handler fills until its own report arrives.
 */
package com.norritia.musicplayer;

import static org.junit.Assert.*;

import com.norritia.common.CrashReportSender;
import com.sun.net.httpserver.HttpServer;

import org.acra.ACRA;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A crash report, sent by ACRA through the app's sender to a server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
	private final ServiceHost host = new ServiceHost();

	@After
	public void tearDown() throws Exception {
		// The property lives in the shared JVM, so clearing it stops later tests from reading the
		// URL of the server this test stopped.
		System.clearProperty(CrashReportSender.URL_PROPERTY);
		host.destroy();
	}

	@Test
	public void crashReportReachesTheServerWithTheCustomData() throws Exception {
		// The handler adds each request body here, and add throws if four reports already wait
		// unread.
		ArrayBlockingQueue<String> reports = new ArrayBlockingQueue<>(4);
		// Port 0 lets the system pick a free port, which is read back with getAddress().getPort()
		// when the URL is built.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			reports.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// A length of -1 sends the 200 status with no response body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			// The URL must be set before ACRA reports, because the sender reads it through this
			// property.
			System.setProperty(CrashReportSender.URL_PROPERTY,
					"http://127.0.0.1:" + server.getAddress().getPort() + "/crash-report");
			ACRA.getErrorReporter().handleSilentException(new IllegalStateException("Crash in a test"));
			// reports of earlier crashes, which ACRA also sends, may come first
			String form = "";
			while (!form.contains("Crash in a test")) {
				// poll returns null after 30 seconds with no report, and assertNotNull then fails
				// the test rather than looping forever.
				String report = reports.poll(30, TimeUnit.SECONDS);
				assertNotNull(report);
				// The decoded form lets "=" and spaces in the expected fields compare as plain
				// text.
				form = URLDecoder.decode(report, "UTF-8");
			}
			assertTrue(form.contains("STACK_TRACE=java.lang.IllegalStateException: Crash in a test"));
			assertTrue(form.contains("android_id = "));
		} finally {
			server.stop(0);
		}
	}
}
