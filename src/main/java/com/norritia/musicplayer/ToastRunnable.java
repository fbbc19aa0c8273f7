/*
 * Shows a long toast of a resource or literal string by posting itself to the service's handler,
 * so the toast is made on that handler's thread; resource text is resolved at construction.
 */
package com.norritia.musicplayer;

import com.actionbarsherlock.internal.widget.IcsToast;

class ToastRunnable implements Runnable {
	final MainService service;

	public ToastRunnable( MainService service, int resId ) {
		this.service = service;
		this.text = service.getString( resId );
	}

	public ToastRunnable( MainService service, String text ) {
		this.service = service;
		this.text = text;
	}

	String text;

	public void show() {
		service.handler.post( this );
		Thread.yield();
	}

	@Override
	public void run() {
		IcsToast.makeText( service, text, IcsToast.LENGTH_LONG ).show();
	}
}
