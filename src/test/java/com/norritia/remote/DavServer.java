/*
 * Runs a WebDAV server for tests on a loopback port chosen by the system, serving a folder's files
 * under /dav. Each request first has its Authorization header compared with the Basic login built
 * in the constructor, and then its path is mapped into the folder. PROPFIND answers 207 with a
 * multistatus for the item and, at Depth 1, for its children. Every other method is treated as a
 * GET with an optional Range start. Callers read port() after construction and call stop() to free
 * the port.
 */
package com.norritia.remote;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A tiny WebDAV server on loopback for tests: serves a folder under /dav with Basic login, answers PROPFIND
 * (Depth 0 or 1) with a multistatus and GET with Range.
 */
public final class DavServer {
	private final HttpServer server;

	public DavServer(File root, String user, String password) throws IOException {
		// This is the exact header a client sends for this user and password, built once so the
		// handler only compares strings.
		String login = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		// Port 0 lets the system pick a free port, which port() reports.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/dav", exchange -> {
			// substring(4) drops "/dav", so "/dav/Music/" maps to "/Music/" under the root.
			String path = exchange.getRequestURI().getPath().substring(4);
			File file = new File(root, path);
			// The login is checked before the path exists check, so a wrong login gets 401 even
			// for a missing path.
			if (!login.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"dav\"");
				send(exchange, 401, "");
			} else if (!file.exists())
				send(exchange, 404, "");
			else if (exchange.getRequestMethod().equals("PROPFIND")) {
				StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><d:multistatus xmlns:d=\"DAV:\">");
				response(xml, file, path);
				File[] children = file.listFiles();
				// A Depth other than "1", or none at all, lists only the item itself. listFiles is
				// null for a plain file, so a file never gets children.
				if (children != null && "1".equals(exchange.getRequestHeaders().getFirst("Depth")))
					for (File child : children)
						response(xml, child, (path.endsWith("/") ? path : path + "/") + child.getName());
				send(exchange, 207, xml.append("</d:multistatus>").toString());
			} else
				get(exchange, file);
		});
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private static void response(StringBuilder xml, File file, String path) {
		SimpleDateFormat date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		date.setTimeZone(TimeZone.getTimeZone("GMT"));
		// Only spaces are escaped in the href.
		String href = "/dav" + path.replace(" ", "%20");
		xml.append("<d:response><d:href>").append(href).append("</d:href><d:propstat><d:prop><d:resourcetype>")
				.append(file.isDirectory() ? "<d:collection/>" : "").append("</d:resourcetype>");
		// Only files get a content type and length; folders are marked only by the collection
		// resource type.
		if (file.isFile())
			xml.append("<d:getcontenttype>audio/mpeg</d:getcontenttype><d:getcontentlength>").append(file.length())
					.append("</d:getcontentlength>");
		xml.append("<d:getlastmodified>").append(date.format(new Date(file.lastModified())))
				.append("</d:getlastmodified></d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response>");
	}

	private static void get(HttpExchange exchange, File file) throws IOException {
		String range = exchange.getRequestHeaders().getFirst("Range");
		// Only the start of a "bytes=N-" range is used, and any end is ignored. For example,
		// "bytes=65000-" on a 70000-byte file gives 206 with 5000 bytes and Content-Range "bytes
		// 65000-69999/70000".
		long from = range == null ? 0 : Long.parseLong(range.replaceAll("bytes=(\\d+)-.*", "$1"));
		exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (file.length() - 1) + "/" + file.length());
		exchange.sendResponseHeaders(range == null ? 200 : 206, file.length() - from);
		try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
			in.seek(from);
			byte[] buffer = new byte[65536];
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
		}
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		// A length of -1 tells HttpServer there is no body, which is what the empty 401 and 404
		// answers use.
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
