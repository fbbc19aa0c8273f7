// Stand-in for the Dropbox Android SDK 1.6 (com.dropbox.client2), which no registry serves:
// only the members the app calls. It talks HTTP to a Dropbox-like service whose base URL is the
// system property "dropbox.api.url" (default http://127.0.0.1:8810, where LocalDropboxServer
// listens): GET <base>/metadata<path>?list=<bool> answers an entry in JSON, and a media link is
// <base>/files<path>, served with Range.
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.Session;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class DropboxAPI<SESS_T extends Session> {
	private final SESS_T session;

	public DropboxAPI(SESS_T session) {
		this.session = session;
	}

	public SESS_T getSession() {
		return session;
	}

	/** The service's base URL, from the system property "dropbox.api.url". */
	static String baseUrl() {
		return System.getProperty("dropbox.api.url", "http://127.0.0.1:8810");
	}

	/** Percent-encodes a path for use in a URL. */
	static String encodePath(String path) throws DropboxException {
		try {
			return new URI(null, null, path, null).toASCIIString();
		}
		catch (URISyntaxException e) {
			throw new DropboxException(e.getMessage());
		}
	}

	private String assertAuthenticated() throws DropboxUnlinkedException {
		String token = session.getOAuth2AccessToken();
		if(token == null || token.length() == 0)
			throw new DropboxUnlinkedException("Not signed in to Dropbox");
		return token;
	}

	/**
	 * The entry at path; with list set, a folder's entry also holds its contents. fileLimit, hash
	 * and rev are not passed on to the service.
	 */
	public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
		String token = assertAuthenticated();
		String body;
		int status;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl() + "/metadata" + encodePath(path) + "?list=" + list).openConnection();
			conn.setRequestProperty("Authorization", "Bearer " + token);
			status = conn.getResponseCode();
			InputStream in = (status < 400) ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for(int n; in != null && (n = in.read(buffer)) > 0; )
				out.write(buffer, 0, n);
			if(in != null)
				in.close();
			body = out.toString("UTF-8");
		}
		catch (IOException e) {
			throw new DropboxIOException(e.getMessage());
		}
		try {
			if(status == 401)
				throw new DropboxUnlinkedException(new JSONObject(body).optString("error"));
			if(status != 200)
				throw new DropboxServerException(status + ": " + new JSONObject(body).optString("error"));
			return new Entry(new JSONObject(body));
		}
		catch (JSONException e) {
			throw new DropboxServerException(status + ": " + e.getMessage());
		}
	}

	/**
	 * A link that streams the file at path.
	 */
	public DropboxLink media(String path, boolean ssl) throws DropboxException {
		assertAuthenticated();
		return new DropboxLink(baseUrl() + "/files" + encodePath(path));
	}

	/**
	 * A file or folder.
	 */
	public static class Entry {
		public long bytes;
		public boolean isDir;
		/** e.g. "Sat, 21 Aug 2010 22:31:20 +0000", see RESTUtility.parseDate */
		public String modified;
		public String path;
		public boolean isDeleted;
		/** A folder's entries when listed, otherwise null. */
		public List<Entry> contents;

		Entry(JSONObject json) throws JSONException {
			bytes = json.optLong("bytes");
			isDir = json.optBoolean("is_dir");
			modified = json.optString("modified", null);
			path = json.getString("path");
			isDeleted = json.optBoolean("is_deleted");
			JSONArray list = json.optJSONArray("contents");
			if(list != null) {
				contents = new ArrayList<Entry>();
				for(int i = 0; i < list.length(); i++)
					contents.add(new Entry(list.getJSONObject(i)));
			}
		}

		/** The last part of path, "" for the root. */
		public String fileName() {
			return path.substring(path.lastIndexOf('/') + 1);
		}
	}

	/**
	 * A URL that streams a file's content.
	 */
	public static class DropboxLink {
		public final String url;

		DropboxLink(String url) {
			this.url = url;
		}
	}
}
