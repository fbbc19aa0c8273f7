/*
 * Enables the dual-pane-left preference only when the new value prints as "true". It returns true,
 * so Android keeps the changed value.
 */
package com.norritia.musicplayer;

import android.preference.Preference;

class DualPaneChangeListener implements Preference.OnPreferenceChangeListener
{
	final PrefActivity activity;

	DualPaneChangeListener(PrefActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		// Enable/disable Dual Pane Left screen view
		activity.findPreference(activity.getString(R.string.pref_dual_pane_left)).
				setEnabled(newValue.toString().equals("true"));

		return true;
	}
}
