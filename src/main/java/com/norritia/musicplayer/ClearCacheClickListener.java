/*
 * Handles a click on the clear-cache preference. It passes the activity's cache directory path to
 * MainApp.sendCommandWithArg, zeroes cacheBytes, and refreshes the activity's cache settings.
 */
package com.norritia.musicplayer;

import android.preference.Preference;

class ClearCacheClickListener implements Preference.OnPreferenceClickListener
{
	final PrefActivity activity;

	ClearCacheClickListener(PrefActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		// Delete cached files
		MainApp.sendCommandWithArg(5, activity.cacheDir.getPath());
		activity.cacheBytes = 0;
		activity.updateCacheSettings();
		return true;
	}
}
