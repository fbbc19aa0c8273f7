// Stand-in for the ownCloud Android library (com.owncloud.android.lib), which no registry serves:
// only the members the app calls. A WebDAV PROPFIND with Depth 1, see ReadRemoteFileOperation.
package com.owncloud.android.lib.resources.files;

/**
 * The result's data is the folder's RemoteFile followed by one for each entry in it.
 */
public class ReadRemoteFolderOperation extends ReadRemoteFileOperation {
	public ReadRemoteFolderOperation(String remotePath) {
		super(remotePath, 1);
	}
}
