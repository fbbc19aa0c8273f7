// Stand-in for Google's Drive v2 service, serving a folder of this machine for the real
// google-api-services-drive client (point DriveSource at it with the system property
// drive.root.url=http://127.0.0.1:<port>/). Sign-in is not checked. It answers what DriveSource asks:
//   GET /drive/v2/files/<id>/children?q=...  -> childList of the folder's entries that match the
//       query's title, folder-mime-type and "mimeType contains" terms (dot files count as hidden)
//   GET /drive/v2/files/<id>  -> file: id, title, mimeType, modifiedDate and, for files, fileSize
//       and downloadUrl
//   GET /download/<id>  -> the file's bytes; "Range: bytes=<from>-[<to>]" answers 206
// Ids: "root" for the folder itself, else the relative path in URL-safe Base64.
// Start: java driveserver.LocalDriveServer <folder> [port, default 8820]
package driveserver;

import com.dropbox.client2.LocalDropboxServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocalDriveServer {
	private static final String FOLDER = "application/vnd.google-apps.folder";
	private static final Pattern TITLE = Pattern.compile("title\\s*=\\s*'((?:[^'\\\\]|\\\\.)*)'");
	private static final Pattern CONTAINS = Pattern.compile("mimeType\\s+contains\\s+'([^']*)'");

	public static void main(String[] args) throws IOException {
		start(new File(args[0]), (args.length > 1) ? Integer.parseInt(args[1]) : 8820);
	}

	/** Serves root on 127.0.0.1:port until the returned server is stopped. */
	public static HttpServer start(final File root, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/drive/v2/files/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String[] parts = exchange.getRequestURI().getPath().substring("/drive/v2/files/".length()).split("/");
				File file = file(root, parts[0]);
				String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/download/";
				try {
					if(file == null || !file.exists())
						send(exchange, 404, new JSONObject().put("error", new JSONObject().put("code", 404).put("message", "File not found: " + parts[0])));
					else if(parts.length > 1 && parts[1].equals("children")) {
						String query = null;
						String rawQuery = exchange.getRequestURI().getRawQuery();
						for(String param : (rawQuery != null) ? rawQuery.split("&") : new String[0])
							if(param.startsWith("q="))
								query = URLDecoder.decode(param.substring(2), "UTF-8");
						JSONArray items = new JSONArray();
						File[] children = file.isDirectory() ? file.listFiles() : new File[0];
						Arrays.sort(children);
						for(File child : children)
							if(matches(query, child))
								items.put(new JSONObject().put("kind", "drive#childReference").put("id", id(root, child)));
						send(exchange, 200, new JSONObject().put("kind", "drive#childList").put("items", items));
					}
					else {
						SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
						format.setTimeZone(TimeZone.getTimeZone("UTC"));
						JSONObject json = new JSONObject().put("kind", "drive#file").put("id", parts[0])
							.put("title", file.equals(root) ? "My Drive" : file.getName())
							.put("mimeType", mimeType(file))
							.put("modifiedDate", format.format(new Date(file.lastModified())));
						if(file.isFile())
							json.put("fileSize", String.valueOf(file.length())).put("downloadUrl", base + parts[0]);
						send(exchange, 200, json);
					}
				}
				catch (JSONException e) {
					throw new IOException(e);
				}
			}
		});
		server.createContext("/download/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				File file = file(root, exchange.getRequestURI().getPath().substring("/download/".length()));
				if(file == null || !file.isFile()) {
					exchange.sendResponseHeaders(404, -1);
					exchange.close();
					return;
				}
				LocalDropboxServer.sendFile(exchange, file);
			}
		});
		server.start();
		return server;
	}

	private static String id(File root, File file) throws IOException {
		String path = file.getCanonicalPath().substring(root.getCanonicalPath().length());
		return Base64.getUrlEncoder().withoutPadding().encodeToString(path.getBytes("UTF-8"));
	}

	/** The file of an id, null for an id outside root or not Base64. */
	private static File file(File root, String id) throws IOException {
		if(id.equals("root"))
			return root;
		try {
			String path = new String(Base64.getUrlDecoder().decode(id), "UTF-8");
			return path.contains("..") ? null : new File(root, path);
		}
		catch (IllegalArgumentException e) {
			return null;
		}
	}

	private static String mimeType(File file) {
		if(file.isDirectory())
			return FOLDER;
		String name = file.getName().toLowerCase(Locale.US);
		String[][] types = { { ".mp3", "audio/mpeg" }, { ".m4a", "audio/mp4" }, { ".aac", "audio/aac" }, { ".ogg", "audio/ogg" },
				{ ".flac", "audio/flac" }, { ".wav", "audio/x-wav" }, { ".wma", "audio/x-ms-wma" }, { ".jpg", "image/jpeg" }, { ".png", "image/png" } };
		for(String[] type : types)
			if(name.endsWith(type[0]))
				return type[1];
		return "application/octet-stream";
	}

	/** Evaluates the query terms DriveSource sends; trashed is always false here. */
	private static boolean matches(String query, File file) {
		if(query == null)
			return true;
		if(query.contains("hidden = false") && file.getName().startsWith("."))
			return false;
		Matcher title = TITLE.matcher(query);
		if(title.find() && !title.group(1).replaceAll("\\\\(.)", "$1").equals(file.getName()))
			return false;
		boolean typed = query.contains("mimeType = '" + FOLDER + "'");
		boolean match = typed && file.isDirectory();
		Matcher contains = CONTAINS.matcher(query);
		while(contains.find()) {
			typed = true;
			match |= mimeType(file).contains(contains.group(1));
		}
		return !typed || match;
	}

	private static void send(HttpExchange exchange, int status, JSONObject json) throws IOException {
		byte[] body = json.toString().getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
