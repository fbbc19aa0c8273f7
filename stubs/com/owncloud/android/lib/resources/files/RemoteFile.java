// Stand-in for the ownCloud Android library (com.owncloud.android.lib), which no registry serves:
// only the members the app and the other stand-in classes call.
package com.owncloud.android.lib.resources.files;

/**
 * A file or folder on the server. Folders have the mime type "DIR" and a path ending in '/'.
 */
public class RemoteFile {
	private final String remotePath;
	String mimeType;
	long length;
	long modifiedTimestamp;

	public RemoteFile(String path) {
		this.remotePath = path;
	}

	public String getRemotePath() {
		return remotePath;
	}

	public String getMimeType() {
		return mimeType;
	}

	public long getLength() {
		return length;
	}

	/** Milliseconds, 0 when unknown. */
	public long getModifiedTimestamp() {
		return modifiedTimestamp;
	}
}
