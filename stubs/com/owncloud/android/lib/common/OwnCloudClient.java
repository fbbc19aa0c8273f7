// Stand-in for the ownCloud Android library (com.owncloud.android.lib), which no registry serves:
// only the members the app calls. As here the app reaches any WebDAV server, the base URI given
// is the WebDAV root itself.
package com.owncloud.android.lib.common;

import android.net.Uri;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;

/**
 * An HTTP client bound to one WebDAV server.
 */
public class OwnCloudClient extends HttpClient {
	private final Uri baseUri;

	public OwnCloudClient(Uri baseUri, HttpConnectionManager connectionMgr) {
		super(connectionMgr);
		this.baseUri = baseUri;
	}

	/** Sends user name and password with every request (HTTP Basic). */
	public void setBasicCredentials(String username, String password) {
		getParams().setAuthenticationPreemptive(true);
		getState().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
	}

	/** The WebDAV root; remote paths are relative to it. */
	public Uri getWebdavUri() {
		return baseUri;
	}
}
