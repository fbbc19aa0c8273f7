package com.norritia.musicplayer;

import com.norritia.remote.RemoteEntry;
import com.norritia.remote.provider.DriveSource;

/**
 * Lists the root folder of a newly authorized Google Drive account in the background.
 */
class FolderCreator implements Runnable {
	/**
	 * Fragment invoked
	 */
	final AddServerDialog fragment;

	/**
	 * Create a {@link FolderCreator} instance for contacting the server asynchronously.
	 * @param fragment {@link AddServerDialog} instance
	 */
	FolderCreator(AddServerDialog fragment) {
		this.fragment = fragment;
	}

	/**
	 * Entry point
	 */
	@Override
	public void run() {
        // Runs off the UI thread with the account that onResume stored in serverInfo.userName. The
        // listing result is discarded.
        DriveSource session = DriveSource.forAccount(fragment.serverInfo.userName);
        RemoteEntry root = session.resolveEntry("/");
        root.listEntries();
	}
}
