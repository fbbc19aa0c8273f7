/*
 * Handler that shows its owner task's progress dialog for any message it receives.
 */
package com.norritia.musicplayer;

import android.os.Handler;
import android.os.Message;

class ProgressMessageHandler extends Handler {

	final ServerListTask owner;

	ProgressMessageHandler(ServerListTask task) {
		super();
		owner = task;
	}

	@Override
	public void handleMessage(Message msg) {
		owner.showProgressDialog();
	}
}
