// Stand-in for the ownCloud Android library (com.owncloud.android.lib), which no registry serves:
// only the members the app and the other stand-in classes call.
package com.owncloud.android.lib.common.network;

import android.net.Uri;

public class WebdavUtils {
	/** Percent-encodes a remote path, keeping its '/'s. */
	public static String encodePath(String remotePath) {
		return Uri.encode(remotePath, "/");
	}
}
