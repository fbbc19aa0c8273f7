/*
 * Preferences screen that hides options the device does not support, shows current values in
 * summaries and reacts to changes. onCreate loads the XML preferences, prunes the dual-pane and
 * gapless entries, and fills the cache location list with "None" plus the storage volumes. It also
 * totals the cache size once for updateCacheSettings, which refreshes the cache, sync and playlist
 * summaries. The change listener is registered only between onResume and onPause; it restarts the
 * screen on a theme change and forwards cache and sync changes to the app.
 */
package com.norritia.musicplayer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.util.Log;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PrefActivity extends SherlockPreferenceActivity
	implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Theme id in effect when the screen was built, compared against the preference to decide
	 * whether to restart.
	 */
	private int createdTheme;
	
	/* Cache directory. */
	File cacheDir;
	/* Total size (bytes) of the cache directory contents. */
	long cacheBytes;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The theme is applied before super.onCreate so that the views built afterwards use it.
		createdTheme = MainApp.applyTheme(this);

		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setIcon(android.R.color.transparent);
		
		cacheDir = MainApp.getCacheDirectory(Environment.DIRECTORY_MUSIC);
		
		addPreferencesFromResource(R.xml.preferences);

		Preference dualPaneCheckBoxPref = findPreference(
				getString(R.string.pref_dual_pane));
		Preference dualPaneLeftPref = findPreference(
				getString(R.string.pref_dual_pane_left));

		// When MainApp.isLargeScreen is false the check box is removed, and the left pane item
		// survives only if MainApp.isLargeLayout is set.
		if (MainApp.isLargeScreen)
		{
			dualPaneCheckBoxPref.setOnPreferenceChangeListener(
				new DualPaneChangeListener(this));
			dualPaneLeftPref.setEnabled(MainApp.getPrefBoolean(
					R.string.pref_dual_pane));
		}
		else
		{
	        // Remove the dual pane check box option.
			PreferenceCategory generalPref = (PreferenceCategory)
					findPreference(getString(R.string.pref_category_general));

			generalPref.removePreference(dualPaneCheckBoxPref);

			if (!MainApp.isLargeLayout)
			{
				// Remove Left/right pane selection preference.
				generalPref.removePreference(findPreference(
						getString(R.string.pref_dual_pane_left)));
			}
		}
		
		if (android.os.Build.VERSION.SDK_INT < 
			android.os.Build.VERSION_CODES.JELLY_BEAN)
		{
			// Remove Gapless playback selection preference.
			Preference gaplessPref = findPreference(
					getString(R.string.pref_galpess_playback));
			
			PreferenceCategory generalPref = (PreferenceCategory)
					findPreference(getString(R.string.pref_category_general));
			
			generalPref.removePreference(gaplessPref);
		}
		
		ListPreference lp = (ListPreference) findPreference(
				getString(R.string.pref_theme));
		
		// Summaries embed the display text of the chosen entry.
		lp.setSummary(getString(R.string.theme_summary, lp.getEntry()));
		
		lp = (ListPreference) findPreference(getString(R.string.pref_text_size));
		
		lp.setSummary(getString(R.string.text_size_summary, lp.getEntry()));
		

        List<String> partitions = new ArrayList<String>();
        // "None" comes first; choosing it turns the cache off in updateCacheSettings.
        partitions.add("None");

        for (String mp : MainApp.listStorageVolumes())
        {
            partitions.add(mp);
        }

        lp = (ListPreference) findPreference(getString(R.string.pref_cache_location));

        String[] list = new String[partitions.size()];
        partitions.toArray(list);
        // Entries and values are the same strings, so the stored value is either the volume name
        // or "None".
        lp.setEntries(list);
        lp.setEntryValues(list);
        
		// listFiles returns null when the directory is missing or unreadable; only top-level file
		// sizes are summed, and only once, here.
		File[] cacheFiles = cacheDir.listFiles();
		if (cacheFiles != null)
		{
			for (File f : cacheFiles)
			{
				cacheBytes += f.length();
			}
		}
		
		Preference pref = findPreference(getString(R.string.cache_clear));
		pref.setOnPreferenceClickListener(new ClearCacheClickListener(this));
		
		updateCacheSettings();
	}
	
	/**
	 * Returns true when the cache location is "None". Each later preference is updated only if
	 * every earlier one in the chain was found.
	 */
	final boolean updateCacheSettings()
	{
        String tmp;
		boolean isCacheOff = true;

		// Update cache settings.
		ListPreference lp = (ListPreference) findPreference(getString(R.string.pref_cache_location));

		if (lp != null)
		{
			// Update cache location summary text.
			tmp = lp.getValue();
			lp.setSummary(getString(R.string.cache_location_summary, tmp));
			isCacheOff = tmp.contentEquals("None");
		
			EditTextPreference pref = (EditTextPreference) findPreference(
					getString(R.string.pref_cache_size));

			if (pref != null)
			{
				pref.setSelectable(!isCacheOff);
				pref.setEnabled(!isCacheOff);
				// An empty size, or a disabled cache, is shown as 0.
				tmp = pref.getText();

				// Update cache summary text.
				pref.setSummary(getString(R.string.cache_size_summary, 
					(tmp.length() == 0 || isCacheOff) ? "0" : tmp));
				
				Preference other = findPreference(getString(R.string.pref_cache_auto));

				if (other != null)
				{
					other.setSelectable(!isCacheOff);
					other.setEnabled(!isCacheOff);
					
					other = findPreference(getString(R.string.cache_clear));
					
					// Update clear cache summary text.
					if (other != null)
					{
						other.setSelectable(!isCacheOff);
						other.setEnabled(!isCacheOff);
						// Bytes are rounded to the nearest MB: adding 512 KB first makes 1.5 MB
						// (1572864 bytes) show as 2.
						other.setSummary(getString(R.string.cache_clear_summary, 
								isCacheOff ? 0 : (cacheBytes + (1024 * 512)) / (1024 * 1024)));
						
						pref = (EditTextPreference) findPreference(
								getString(R.string.pref_sync_interval));
						
						if (pref != null)
						{
							int interval;

							try
							{
								// Unparsable text falls back to 24; a value of 0 or less shows the
								// disabled summary, and 1 drops the plural s.
								interval = Integer.parseInt(pref.getText());
							}
							catch (NumberFormatException e)
							{
								Log.i("SMP", e.getMessage(), e);
								interval = 24;
							}
							
							tmp = interval > 0	
									? getString(R.string.sync_interval_summary, 
											interval, interval > 1 ? "s" : "")
									: getString(R.string.sync_interval_disabled);
									
							
							pref.setSummary(tmp);
							
							pref = (EditTextPreference) findPreference(
									getString(R.string.pref_playlist_max_song));
							
							if (pref != null)
							{
								// 50 is shown when the text does not parse.
								int maxCount = 50;
								
								try
								{
									maxCount = Integer.parseInt(pref.getText());
								}
								catch (NumberFormatException e)
								{
									Log.i("SMP", e.getMessage(), e);
								}
							
								pref.setSummary(getString(R.string.
										playlist_max_song_summary, maxCount));
							}
						}
					}
				}
			}
		}

		return isCacheOff;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Registered only while the screen is visible; onPause unregisters, so changes made in the
		// meantime are not seen here.
		MainApp.prefs.registerOnSharedPreferenceChangeListener(this);
	}	
    
	@Override
	public void onPause()
	{
		super.onPause();
		MainApp.prefs.unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
	{
		if (key.equals(getString(R.string.pref_theme)))
		{
			// Only a theme id that differs from the one the screen was built with triggers the
			// restart, which reuses the same intent.
			if (createdTheme != MainApp.getAppThemeResId())
			{
				// Restart with new theme.
				Intent i = getIntent();
				finish();
				startActivity(i);
			}
		}
		else if (key.equals(getString(R.string.pref_text_size)))
		{
			// Set small/medium text size.
			MainApp.useMediumText = MainApp.getPrefString(
					R.string.pref_text_size).contentEquals("medium");
			ListPreference lp = (ListPreference) findPreference(
					getString(R.string.pref_text_size));
			
			lp.setSummary(getString(R.string.text_size_summary, lp.getEntry()));
		}
		else if (key.equals(getString(R.string.pref_cache_location)))
		{
			// Summaries are refreshed first; then the service is told the cache path and the
			// artwork cache is emptied.
			updateCacheSettings();
			// Set this cache directory.
			MainApp.sendCommandWithArg(4,
					cacheDir.getPath());

			ArtworkCache.clear();
		}
		else if (key.equals(getString(R.string.pref_cache_size)))
		{
			if (!updateCacheSettings())
			{
				// Set cache size, only if the cache is enabled.
				MainApp.startTaskCommand(6);
			}
		}
		else if (key.equals(getString(R.string.pref_special_playlist)))
		{
			// Playlist changes only mark a refresh as pending rather than acting now.
			MainApp.isRefreshPending = true;
		}
		else if (key.equals(getString(R.string.pref_playlist_max_song)))
		{
			MainApp.isRefreshPending = true;
			updateCacheSettings();
		}
		else if (key.equals(getString(R.string.pref_sync_interval)))
		{
			// Refreshes the interval summary before the task command is started.
			updateCacheSettings();
			MainApp.startTaskCommand(9);
		}
	}
}
