package com.norritia.remote.provider;

import android.util.Log;
import android.util.Pair;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.dropbox.client2.c_2;
import com.norritia.remote.RemoteEntry;
import com.norritia.remote.RemoteProvider;
import com.norritia.util.Triple;

import java.io.InputStream;

import org.apache.a.b.ad;
import org.apache.a.b.ag;

public class DropboxProvider extends RemoteProvider {
	private final com.dropbox.client2.a_2<com.dropbox.client2.android.a_2> session;
	private final org.apache.a.b.p httpClient;

	/**
	 * Shared by every DropboxProvider and configured once in the static block.
	 */
	private static final ag httpParams = new ag();
	static {
		httpParams.a().a(5);
		httpParams.a().b(5);
		httpParams.a().c(15000);
	}

	public DropboxProvider() {
		this(null);
	}

	/**
	 * Protocol 8 matches createProvider and buildUrl. Credentials are applied only when non-empty,
	 * so the no-argument constructor starts without them.
	 */
	public DropboxProvider(String credentials) {
		super(8, "https://www.dropbox.com");
		final com.dropbox.client2.c.l session = new com.dropbox.client2.c.l(
				"YOUR_DROPBOX_APP_KEY",
				"YOUR_DROPBOX_APP_SECRET"
			);
		final com.dropbox.client2.android.a_2 dropboxSession = new com.dropbox.client2.android.a_2(session);
		if(credentials != null && credentials.length() > 0) {
			dropboxSession.a(credentials);
		}
		this.session = new com.dropbox.client2.a_2<com.dropbox.client2.android.a_2>(dropboxSession);
		this.httpClient = new org.apache.a.b.p(httpParams);
		this.httpClient.i().a("http.useragent", "smp/2.0 (Android)");
		this.httpClient.i().a("http.protocol.version", ad.c);
		this.httpClient.i().a(15000);
	}

	public void authenticate(SherlockFragmentActivity parent) {
		session.a().a(parent);
	}

	/**
	 * Returns null and sets errorMessage when the session throws IllegalStateException.
	 */
	public String completeAuthentication() {
		String credentials = null;
		try {
			com.dropbox.client2.android.a_2 webAuth = session.a();
			webAuth.a();
			credentials = webAuth.d();
		}
		catch (IllegalStateException e) {
			errorMessage = "Error login to Dropbox: " + e.getMessage();
		}
		return credentials;
	}

	public com.dropbox.client2.d getMetadata(String path) {
		return fetchMetadata(path, false, null);
	}

	/**
	 * Never throws. Failures return null and leave a message in errorMessage, which a later
	 * success does not reset.
	 */
	public com.dropbox.client2.d fetchMetadata(String path, boolean listing, String version) {
		com.dropbox.client2.d metadata = null;
		try {
			metadata = session.a(path, listing ? 0 : 1, version, listing, null);
		}
		catch (com.dropbox.client2.a.f e) {
			errorMessage = e.getMessage();
		}
		catch (com.dropbox.client2.a.h e) {
			errorMessage = "Dropbox: Error accessing Dropbox file - authorization failure!";
		}
		catch (com.dropbox.client2.a.b e) {
			errorMessage = "Dropbox: Error accessing file - network failure!";
		}
		catch (com.dropbox.client2.a.a_2 e) {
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
	 * Returns null for a null or empty url or when the request fails. DropboxInputStream reads
	 * through this link rather than through the Dropbox path.
	 */
	public String getShareLink(String url) {
		c_2 link = null;
		try {
			if(url != null && url.length() > 0) {
				link = session.a(url, false);
			}
		}
		catch (com.dropbox.client2.a.h e) {
			errorMessage = "Dropbox: Error getting link for file - authorization failure!";
		}
		catch (com.dropbox.client2.a.b e) {
			errorMessage = "Dropbox: Error getting link for file - network failure!";
		}
		catch (com.dropbox.client2.a.a_2 e) {
			errorMessage = "Dropbox: Error getting link for file - Unknown error!";
		}
		if(link == null) {
			Log.w("SMP", errorMessage);
		}
		return (link != null) ? link.a : null;
	}

	/**
	 * Always returns a Pair, with both halves null for a null or empty url. The request goes
	 * through this provider's own client, starting at position.
	 */
	public Pair<org.apache.a.b.c.d, InputStream> openFile(String url, long position) {
		Pair<org.apache.a.b.c.d, InputStream> result;
		if(url != null && url.length() != 0) {
			Triple<org.apache.a.b.c.d, InputStream, String> response = HttpProvider.open(url, position, httpClient);
			// third carries error text from HttpProvider.open.
			if(response.third != null) errorMessage = (String) response.third;
			result = Pair.create(response.first, response.second);
		}
		else {
			result = Pair.create(null, null);
		}
		return result;
	}

	@Override
	public void disconnect() {
		session.a().b();
	}
}
