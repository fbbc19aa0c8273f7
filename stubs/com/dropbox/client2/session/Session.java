// Stand-in for the Dropbox Android SDK 1.6 (com.dropbox.client2), which no registry serves:
// only the members the app and the other stand-in classes call.
package com.dropbox.client2.session;

/**
 * A Dropbox session: holds the OAuth2 access token that signs the requests.
 */
public interface Session {
	public String getOAuth2AccessToken();

	public void unlink();
}
