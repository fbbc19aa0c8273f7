package com.norritia.musicplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the local "onServiceNotification" broadcasts of MainService and hands the event id, its
 * arguments and the target tab ids to MainActivity.onUpdate.
 */
class NotificationReceiver extends BroadcastReceiver
{
	private final MainActivity activity;

	NotificationReceiver(MainActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		activity.onUpdate(intent.getIntExtra(MainService.EXTRA_NOTIFY_WHAT, 0), intent.getBundleExtra(MainService.EXTRA_NOTIFY_ARGS),
				intent.getIntArrayExtra(MainService.EXTRA_NOTIFY_PAGES));
	}
}
