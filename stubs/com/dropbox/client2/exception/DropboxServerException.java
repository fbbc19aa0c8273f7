// Stand-in for the Dropbox Android SDK 1.6 (com.dropbox.client2), which no registry serves:
// only the members the app and the other stand-in classes call.
package com.dropbox.client2.exception;

/**
 * An error answer from the server.
 */
public class DropboxServerException extends DropboxException {
	public DropboxServerException(String message) {
		super(message);
	}
}
