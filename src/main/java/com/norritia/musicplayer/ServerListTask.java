/*
 * Background task that connects to one server, lists its share path and reports sorted folders
 * followed by files to a FileSelectionListener. The constructor queues a delayed message so the
 * progress dialog appears only if the task is still running after 300 ms. deliverResult and
 * deliverError set finished and dismiss that dialog while holding the lock that showProgressDialog
 * also takes. Failures cancel the task, so onCancelled rather than onPostExecute reports
 * errorMessage.
 */
package com.norritia.musicplayer;

import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.FragmentManager;

import com.norritia.remote.RemoteEntry;
import com.norritia.remote.RemoteProvider;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Designed for executing server contacting work asynchronously.
 */
class ServerListTask extends AsyncTask<ServerInfo, Void, ArrayList<String>> {

	/**
	 * Fragment invoked
	 */
	private final FileSelectionListener listener;
	private final FragmentManager fragmentManager;
	/**
	 * Written on the worker thread and read by deliverError on the UI thread after cancellation.
	 */
	private String errorMessage = "";
	private final boolean showProgress;
	private volatile ProgressDialog progressDialog = null;
	private volatile boolean finished = false;
	/**
	 * Handler() binds to the constructing thread's Looper, so the task must be created on a thread
	 * that has one, such as the UI thread.
	 */
	private Handler progressHandler = new ProgressMessageHandler(this);

	/**
	 * Create a {@link ServerListTask} instance for contacting the server asynchronously.
	 * @param callback Fragment to which the folder list will be notified
	 * @param fm {@link FragmentManager} instance
	 * @param showProgress show the connecting message in the progress dialog
	 */
	public ServerListTask(FileSelectionListener callback, FragmentManager fm, boolean showProgress) {
		listener = callback;
		fragmentManager = fm;
		this.showProgress = showProgress;
		// Message 100 is the one deliverResult removes; showProgressDialog also checks finished,
		// so a late message shows nothing.
		progressHandler.sendEmptyMessageDelayed(100, 300);
	}

	public ServerListTask(FileSelectionListener callback, FragmentManager fm) {
		this(callback, fm, false);
	}

	// Doing in the background to avoid hanging to user operation
	@Override
	protected ArrayList<String> doInBackground(ServerInfo... params) {
		return listSharedFolders(params);
	}

	protected ArrayList<String> listSharedFolders(ServerInfo... params) {
		errorMessage = "";
		if (params.length == 0 || params[0].server.length() == 0) {
			errorMessage = "Empty server name!";
			this.cancel(false);
			return null;
		}
		final ServerInfo svr = params[0];
		RemoteProvider src = null;
		boolean success = false;
		ArrayList<String> folders = null;
		try {
			// A null provider fails with errorMessage still empty.
			src = RemoteProvider.createProvider(svr.type, svr.server, svr.port, svr.userName, svr.password, svr.domain);
			if (src == null || !src.isAvailable()) {
				if (src != null) {
					errorMessage = src.getErrorMessage();
				}
				success = false;
			} else {
				RemoteEntry file = src.getEntry(svr.sharePath);
				// An empty share path is replaced by the resolved entry's path, changing the
				// caller's ServerInfo.
				if (svr.sharePath == null || svr.sharePath.length() == 0)
					svr.sharePath = file.getPath();
				RemoteEntry[] lst = file.listEntries();
				if (lst == null) {
					errorMessage = src.getErrorMessage();
					success = false;
				} else {
				    ArrayList<String> files = new ArrayList<String>();
			        folders = new ArrayList<String>();
					for (RemoteEntry f : lst) {
						String name = f.getName();
						// Hidden names and names ending in "$/" are skipped, and a trailing "/"
						// marks a folder: "music/" is a folder, "a.mp3" a file, "C$/" is dropped.
						if (name.startsWith(".") || name.endsWith("$/")) {
							continue;
						} else if (name.endsWith("/")) {
							folders.add(name);
						} else {
							files.add(name);
						}
					}
					// Sort the folder list case-insensitive
				    Collections.sort(folders, String.CASE_INSENSITIVE_ORDER);
				    // Files follow the folders in the order the server returned them.
				    folders.addAll(files);
				    success = true;
				}
			}
		} catch (Exception e) {
			errorMessage = e.getMessage();
			success = false;
		}
		// The provider is disconnected on success and on failure.
		if (src != null)
			src.disconnect();
		if (!success) {
			this.cancel(false);
			return null;
		}
		return folders;
	}
	
	/**
	 * Brought back to the Fragment if needed
	 * @param result object of file path
	 */
	@Override
	protected void onPostExecute(ArrayList<String> result) {
		deliverResult(result);
	}

	protected void deliverResult(ArrayList<String> result) {
		finished = true;
		// Taking the lock makes a pending showProgressDialog either finish showing before this
		// dismiss runs, or see finished and skip.
		synchronized (this) {
			progressHandler.removeMessages(100);
			if (progressDialog != null) 
				progressDialog.dismissIfResumed();
		}
		listener.onListLoaded(result);
	}

	@Override
	protected void onCancelled(ArrayList<String> result) {
		deliverError(result);
    }

	/**
	 * Message 100 stays queued here, but showProgressDialog ignores it once finished or
	 * isCancelled is true.
	 */
	protected void deliverError(ArrayList<String> result) {
		finished = true;
		synchronized (this) {
			if (progressDialog != null) 
				progressDialog.dismissIfResumed();
		}
		listener.onListFailed(errorMessage);
	}
	
	protected void showProgressDialog() {
		synchronized (this) {
			if (!finished && !isCancelled()) {
				ProgressDialog dialog;
				if (showProgress)
					dialog = ProgressDialog.createWithMessage(R.string.msg_connecting);
				else
					dialog = new ProgressDialog();
				dialog.show(fragmentManager, "DlgProgress");
				progressDialog = dialog;
			}
		}
	}
}
