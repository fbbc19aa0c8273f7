/*
 * Connects the Dropbox SDK to the remote layer: it holds an API session with an optional OAuth2
 * access token, answers metadata and media-link queries for DropboxEntry, and opens byte offsets
 * for DropboxInputStream through an HTTP client on a connection pool shared by every instance.
 * Authentication runs in two steps, authenticate from an activity and then completeAuthentication
 * once the user returns, and the token it yields can be passed to the constructor later. Failures
 * are not thrown; they set errorMessage and yield null.
 */
package com.norritia.remote.provider;

import android.util.Log;
import android.util.Pair;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.dropbox.client2.DropboxAPI.DropboxLink;
import com.norritia.remote.RemoteEntry;
import com.norritia.remote.RemoteProvider;
import com.norritia.util.Triple;

import java.io.InputStream;

import org.apache.commons.httpclient.HttpVersion;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;

public class DropboxProvider extends RemoteProvider {
	private final com.dropbox.client2.DropboxAPI<com.dropbox.client2.android.AndroidAuthSession> api;
	private final org.apache.commons.httpclient.HttpClient httpClient;

	/**
	 * Static, so every provider shares at most five connections in total, with a 15 second connect
	 * timeout.
	 */
	private static final MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
	static {
		connectionManager.getParams().setDefaultMaxConnectionsPerHost(5);
		connectionManager.getParams().setMaxTotalConnections(5);
		connectionManager.getParams().setConnectionTimeout(15000);
	}

	public DropboxProvider() {
		this(null);
	}

	public DropboxProvider(String credentials) {
		super(8, "https://www.dropbox.com");
		final com.dropbox.client2.session.AppKeyPair appKeys = new com.dropbox.client2.session.AppKeyPair(
				"YOUR_DROPBOX_APP_KEY",
				"YOUR_DROPBOX_APP_SECRET"
			);
		final com.dropbox.client2.android.AndroidAuthSession dropboxSession = new com.dropbox.client2.android.AndroidAuthSession(appKeys);
		// An absent or empty token leaves the session without one until authenticate and
		// completeAuthentication supply it.
		if(credentials != null && credentials.length() > 0) {
			dropboxSession.setOAuth2AccessToken(credentials);
		}
		this.api = new com.dropbox.client2.DropboxAPI<com.dropbox.client2.android.AndroidAuthSession>(dropboxSession);
		this.httpClient = new org.apache.commons.httpclient.HttpClient(connectionManager);
		this.httpClient.getParams().setParameter("http.useragent", "smp/2.0 (Android)");
		this.httpClient.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
		// Socket reads time out after 15 seconds as well, matching the pool's connect timeout.
		this.httpClient.getParams().setSoTimeout(15000);
	}

	public void authenticate(SherlockFragmentActivity parent) {
		api.getSession().startOAuth2Authentication(parent);
	}

	/**
	 * Call after the flow started by authenticate has returned; gives the access token to store,
	 * or null with errorMessage set when finishing fails.
	 */
	public String completeAuthentication() {
		String credentials = null;
		try {
			com.dropbox.client2.android.AndroidAuthSession webAuth = api.getSession();
			webAuth.finishAuthentication();
			credentials = webAuth.getOAuth2AccessToken();
		}
		catch (IllegalStateException e) {
			errorMessage = "Error login to Dropbox: " + e.getMessage();
		}
		return credentials;
	}

	public com.dropbox.client2.DropboxAPI.Entry getMetadata(String path) {
		return fetchMetadata(path, false, null);
	}

	/**
	 * Each Dropbox exception subtype gets its own message, and the catch order keeps the general
	 * DropboxException last; every failure returns null.
	 */
	public com.dropbox.client2.DropboxAPI.Entry fetchMetadata(String path, boolean listing, String version) {
		com.dropbox.client2.DropboxAPI.Entry metadata = null;
		try {
			metadata = api.metadata(path, listing ? 0 : 1, version, listing, null);
		}
		catch (com.dropbox.client2.exception.DropboxServerException e) {
			errorMessage = e.getMessage();
		}
		catch (com.dropbox.client2.exception.DropboxUnlinkedException e) {
			errorMessage = "Dropbox: Error accessing Dropbox file - authorization failure!";
		}
		catch (com.dropbox.client2.exception.DropboxIOException e) {
			errorMessage = "Dropbox: Error accessing file - network failure!";
		}
		catch (com.dropbox.client2.exception.DropboxException e) {
			errorMessage = "Dropbox: Error accessing file - Unknown error!";
		}

		if(metadata == null && errorMessage != null) {
			Log.w("SMP", errorMessage);
		}
		return metadata;
	}

	public RemoteEntry getEntry(String path) {
		return new DropboxEntry(path, this);
	}

	/**
	 * Returns null for a null or empty path or when the request fails. DropboxInputStream reads
	 * through this link rather than through the Dropbox path.
	 */
	public String getShareLink(String path) {
		DropboxLink link = null;
		try {
			if(path != null && path.length() > 0) {
				link = api.media(path, false);
			}
		}
		catch (com.dropbox.client2.exception.DropboxUnlinkedException e) {
			errorMessage = "Dropbox: Error getting link for file - authorization failure!";
		}
		catch (com.dropbox.client2.exception.DropboxIOException e) {
			errorMessage = "Dropbox: Error getting link for file - network failure!";
		}
		catch (com.dropbox.client2.exception.DropboxException e) {
			errorMessage = "Dropbox: Error getting link for file - Unknown error!";
		}
		if(link == null) {
			Log.w("SMP", errorMessage);
		}
		return (link != null) ? link.url : null;
	}

	public Pair<org.apache.commons.httpclient.methods.GetMethod, InputStream> openFile(String url, long position) {
		Pair<org.apache.commons.httpclient.methods.GetMethod, InputStream> result;
		if(url != null && url.length() != 0) {
			// The third element carries an error text from HttpProvider.open, copied into
			// errorMessage when present.
			Triple<org.apache.commons.httpclient.methods.GetMethod, InputStream, String> response = HttpProvider.open(url, position, httpClient);
			if(response.third != null) errorMessage = response.third;
			result = Pair.create(response.first, response.second);
		}
		else {
			// A missing link gives two nulls, which DropboxInputStream ends up treating as a
			// closed stream.
			result = Pair.create(null, null);
		}
		return result;
	}

	@Override
	public void disconnect() {
		// Unlinking drops the session's token, so later use needs a new authentication or a
		// provider built with a stored token.
		api.getSession().unlink();
	}
}
