/*
 * Relocates cached music: the constructor reads the source path and shows notification 4 naming
 * the source and target storage segments, then run moves each file into the current music cache
 * (or deletes them when the internal cache is active), moves the sibling Pictures folder, prunes
 * empty parents, cancels the notification and finishes the command by startId.
 */
package com.norritia.musicplayer;

import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

class CacheMoveTask implements Runnable {

	private final int startId;
	private final String sourcePath;

	final MainService service;
	
	public CacheMoveTask(MainService svc, Intent intent, int startId) {
		service = svc;
		this.startId = startId;
		
		sourcePath = intent.getStringExtra("com.norritia.musicplayer.cmdArg1Int");
		
		// Takes the first path segment after storageRoot, slash included; e.g. root "/storage" and
		// "/storage/sd1/Music" give "/sd1", or "" when no later slash exists.
		int p1 = sourcePath.indexOf('/', MainApp.storageRoot.length() + 1);
		String src = p1 != -1 ? sourcePath.substring(MainApp.storageRoot.length(), p1) : "";
		
		String msgDetail;
		File fl = MainApp.getCacheDirectory(Environment.DIRECTORY_MUSIC);
		String path = fl.getPath();
		
		p1 = path.indexOf('/', MainApp.storageRoot.length() + 1);
		String tgt = p1 != -1 ? path.substring(MainApp.storageRoot.length(), p1) : "";
		msgDetail = service.getString(R.string.msg_cache_move_detail, src, tgt);
		
		// notification id 4: cache move in progress
		service.showNotification(4,
				service.getString(R.string.msg_cache_move_title),
				msgDetail);
	}

	public void run() {
		File fl = new File(sourcePath);
		// With the internal cache active the files are deleted instead of copied, and listeners
		// are notified with code 3.
		if (MainApp.usingInternalCache) {
			new CacheClearTask(service, sourcePath).deleteCachedFiles();
			service.notifyDataChanged(3);
		} else {
			moveDirectory(fl,
					MainApp.getCacheDirectory(Environment.DIRECTORY_MUSIC),
					true);
		}		
		// Artwork sits in a Pictures folder beside the music folder and moves without timestamp or
		// database updates.
		fl = fl.getParentFile();
		moveDirectory(new File(fl, Environment.DIRECTORY_PICTURES),
				MainApp.getCacheDirectory(Environment.DIRECTORY_PICTURES),
				false);
		new File(fl, ".nomedia").delete();
		// remove the now empty parent directories, walking upwards
		File[] listing;
		// Stops at the first directory that is not empty or cannot be listed.
		while ((listing = fl.listFiles()) != null && listing.length == 0) {
			File parent = fl.getParentFile();
			fl.delete();
			fl = parent;
		}

		service.cancelNotification(4);
		MainService.finishCommand(service, startId);
	}
	
	private void moveDirectory(File src, File tgt, boolean setLastModified) {
		File[] listing = src.listFiles();

		if (listing != null) {
			for (File fl : listing) {
				moveFile(fl, new File(tgt, fl.getName()), setLastModified);
			}
		}
		// Fails while any file that could not be moved remains, since a non-empty directory is not
		// deleted.
		src.delete();
	}

	private boolean moveFile(File src, File tgt, boolean setLastModified) {
		FileInputStream in = null;
		FileOutputStream out = null;

		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(tgt);

			byte[] buf = new byte[4096];
			int rlen = 0;

			while ((rlen = in.read(buf)) > 0) {
				out.write(buf, 0, rlen);
			}
			out.flush();
			out.close();
			out = null;

			in.close();
			in = null;
			
			if (setLastModified) {
				// file names start with the numeric track id
				String name = src.getName();
				// The track id is the name before the first dot, e.g. "42.mp3" gives 42; it stays
				// 0 without a dot or with a non-numeric prefix.
				int ext = name.indexOf('.');
				int id = 0;

				if (ext != -1)
					try {
						id = Integer.parseInt(name.substring(0, ext));
					} catch (NumberFormatException e) {
					}

				if (src.lastModified() > 0)
					tgt.setLastModified(src.lastModified());
				service.database.setTimeCached(id, tgt.lastModified());
			}
			// The source is removed only after a full copy; on an IO failure it stays and false is
			// returned.
			src.delete();
			return true;

		} catch (FileNotFoundException e) {

		} catch (IOException e) {

		}

		try {
			if (out != null)
				out.close();
			if (in != null)
				in.close();
		} catch (IOException e) {
		}
		
		return false;
	}
}
