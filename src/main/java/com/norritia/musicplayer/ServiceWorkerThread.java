/*
 * HandlerThread at Android background priority that starts itself in the constructor, so callers
 * need not call start.
 */
package com.norritia.musicplayer;

import android.os.HandlerThread;
import android.os.Process;

class ServiceWorkerThread extends HandlerThread {

	final MainService service;
	
	public ServiceWorkerThread(MainService s, String name) {
		super(name, Process.THREAD_PRIORITY_BACKGROUND);
		service = s;
		start();
	}
}
