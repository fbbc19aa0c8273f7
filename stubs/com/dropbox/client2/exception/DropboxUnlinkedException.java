// Stand-in for the Dropbox Android SDK 1.6 (com.dropbox.client2), which no registry serves:
// only the members the app and the other stand-in classes call.
package com.dropbox.client2.exception;

/**
 * No valid sign-in: no token, or the server refused it.
 */
public class DropboxUnlinkedException extends DropboxException {
	public DropboxUnlinkedException(String message) {
		super(message);
	}
}
