/*
 * Runs commands on a dedicated worker thread's looper and unpacks each message into a command id,
 * two ints, an int array and a string for the subclass's handleCommand. A message carrying an
 * Intent is read from its extras, and its arg1 is a wake id that is completed after the command
 * runs. Any other message supplies what, arg1, arg2 and obj as the int array, with no text.
 */
package com.norritia.musicplayer;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

abstract class CommandHandler extends Handler {
	/**
	 * Field initialisers run after the super constructor, so getLooper here returns the worker
	 * thread's looper that quit stops.
	 */
	private final Looper looper = getLooper();
	final MainService service;

	public CommandHandler( MainService context, String tag ) {
		super( new ServiceWorkerThread( context, tag ).getLooper() );
		this.service = context;
	}

	@Override
	public final void handleMessage( Message msg ) {
		int wakeId = 0;
		Intent cmd = msg.obj != null && msg.obj instanceof Intent ? (Intent) msg.obj : null;
		int commandId, arg1, arg2;
		int[] data = null;
		String text = null;
		if (cmd != null) {
			wakeId = msg.arg1;
			commandId = cmd.getIntExtra( "com.norritia.musicplayer.cmdName", 0 );
			arg1 = cmd.getIntExtra( "com.norritia.musicplayer.cmdArg1Int", 0 );
			arg2 = cmd.getIntExtra( "com.norritia.musicplayer.cmdArg2Int", 0 );
			data = cmd.getIntArrayExtra( "com.norritia.musicplayer.cmdArg3IntArray" );
			text = cmd.getStringExtra( "com.norritia.musicplayer.cmdArg4Str" );

		}
		else {
			commandId = msg.what;
			arg1 = msg.arg1;
			arg2 = msg.arg2;
			data = (int[]) msg.obj;

		}

		handleCommand( commandId, arg1, arg2, data, text );

		if (wakeId > 0) {
			MainService.completeWakefulIntent( service, wakeId );
		}

	}

	public void quit() {
		looper.quit();
	}

	abstract void handleCommand( int commandId, int arg1, int arg2, int data[], String text );
}
