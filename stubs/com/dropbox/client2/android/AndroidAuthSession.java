// Stand-in for the Dropbox Android SDK 1.6 (com.dropbox.client2), which no registry serves:
// only the members the app calls. Sign-in is a plain stand-in: no browser or Dropbox app is
// started, and finishing the sign-in hands out a fresh token that the local Dropbox stand-in
// server (LocalDropboxServer) accepts.
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.util.UUID;

public class AndroidAuthSession implements Session {
	private final AppKeyPair appKeyPair;
	private String accessToken;
	private boolean authStarted;

	public AndroidAuthSession(AppKeyPair appKeyPair) {
		this.appKeyPair = appKeyPair;
	}

	public void startOAuth2Authentication(Context context) {
		authStarted = true;
	}

	/**
	 * Returns the user id. Throws IllegalStateException when no sign-in was started.
	 */
	public String finishAuthentication() throws IllegalStateException {
		if(!authStarted)
			throw new IllegalStateException("Dropbox sign-in was not started");
		authStarted = false;
		accessToken = appKeyPair.key + "-" + UUID.randomUUID();
		return "local";
	}

	public String getOAuth2AccessToken() {
		return accessToken;
	}

	public void setOAuth2AccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public void unlink() {
		accessToken = null;
	}
}
