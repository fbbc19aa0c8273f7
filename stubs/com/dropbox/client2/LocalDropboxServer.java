// Stand-in for Dropbox's service (API v1, shut down), serving a folder of this machine for the
// Dropbox SDK stand-in (DropboxAPI):
//   GET /metadata<path>?list=true|false  (needs "Authorization: Bearer <token>") -> JSON entry with
//       bytes, is_dir, modified, path, is_deleted and, for a listed folder, contents
//   GET /files<path>  -> the file's bytes; "Range: bytes=<from>-[<to>]" answers 206
// Start: java com.dropbox.client2.LocalDropboxServer <folder> [port, default 8810]
package com.dropbox.client2;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class LocalDropboxServer {
	public static void main(String[] args) throws IOException {
		start(new File(args[0]), (args.length > 1) ? Integer.parseInt(args[1]) : 8810);
	}

	/** Serves root on 127.0.0.1:port until the returned server is stopped. */
	public static HttpServer start(final File root, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/metadata", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath().substring("/metadata".length());
				String auth = exchange.getRequestHeaders().getFirst("Authorization");
				File file = new File(root, path);
				try {
					// Any non-empty Bearer token is accepted and its value is never checked,
					// unlike Dropbox's service, which refuses tokens it did not issue.
					if(auth == null || !auth.startsWith("Bearer ") || auth.length() == 7)
						send(exchange, 401, new JSONObject().put("error", "Missing access token"));
					else if(path.contains("..") || !file.exists())
						send(exchange, 404, new JSONObject().put("error", "Path '" + path + "' not found"));
					else {
						JSONObject entry = entry(file, path);
						String query = exchange.getRequestURI().getQuery();
						// Contents are listed only when the query holds list=true, so a request
						// without the parameter gets none, unlike Dropbox's v1 metadata call,
						// where list defaulted to true.
						if(file.isDirectory() && query != null && query.contains("list=true")) {
							JSONArray contents = new JSONArray();
							File[] children = file.listFiles();
							Arrays.sort(children);
							for(File child : children)
								contents.put(entry(child, (path.endsWith("/") ? path : path + "/") + child.getName()));
							entry.put("contents", contents);
						}
						send(exchange, 200, entry);
					}
				}
				catch (JSONException e) {
					throw new IOException(e);
				}
			}
		});
		server.createContext("/files", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath().substring("/files".length());
				File file = new File(root, path);
				if(path.contains("..") || !file.isFile()) {
					exchange.sendResponseHeaders(404, -1);
					exchange.close();
					return;
				}
				sendFile(exchange, file);
			}
		});
		server.start();
		return server;
	}

	/** Sends a file's bytes, or the part of them that the request's Range header asks for (206). */
	public static void sendFile(HttpExchange exchange, File file) throws IOException {
		long from = 0, to = file.length() - 1;
		String range = exchange.getRequestHeaders().getFirst("Range");
		if(range != null && range.startsWith("bytes=")) {
			String[] bounds = range.substring(6).split("-", 2);
			from = Long.parseLong(bounds[0].trim());
			if(bounds[1].trim().length() > 0)
				to = Math.min(to, Long.parseLong(bounds[1].trim()));
			if(from > to) {
				exchange.getResponseHeaders().set("Content-Range", "bytes */" + file.length());
				exchange.sendResponseHeaders(416, -1);
				exchange.close();
				return;
			}
			exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + file.length());
		}
		exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		exchange.sendResponseHeaders((range != null) ? 206 : 200, (to >= from) ? to - from + 1 : -1);
		RandomAccessFile in = new RandomAccessFile(file, "r");
		OutputStream out = exchange.getResponseBody();
		try {
			in.seek(from);
			byte[] buffer = new byte[65536];
			for(long left = to - from + 1; left > 0; ) {
				int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
				if(n < 0)
					break;
				out.write(buffer, 0, n);
				left -= n;
			}
		}
		finally {
			in.close();
			out.close();
		}
	}

	private static JSONObject entry(File file, String path) throws JSONException {
		SimpleDateFormat format = new SimpleDateFormat(RESTUtility.DATE_FORMAT, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		if(path.length() > 1 && path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		// Only these five fields are sent; Dropbox's v1 metadata also carried others, such as rev
		// and size.
		return new JSONObject()
			.put("bytes", file.isDirectory() ? 0 : file.length())
			.put("is_dir", file.isDirectory())
			.put("modified", format.format(new Date(file.lastModified())))
			.put("path", (path.length() == 0) ? "/" : path)
			.put("is_deleted", false);
	}

	private static void send(HttpExchange exchange, int status, JSONObject json) throws IOException {
		byte[] body = json.toString().getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
