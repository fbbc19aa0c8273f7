package com.norritia.musicplayer;

import android.widget.SeekBar;

/**
 * Progress is both the reverbNames index and the value stored in reverb. Edits of a built-in
 * preset go to "New".
 */
class ReverbSeekListener implements SeekBar.OnSeekBarChangeListener
{
	final EqualizerDialog owner;
	private boolean tracking;
	
	ReverbSeekListener(EqualizerDialog owner)
	{
		this.owner = owner;
		tracking = false;
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser)
	{
		if (tracking && fromUser)
		{
			owner.reverbValue.setText(owner.reverbNames[progress]);

			int item = -1;
			EqualizerPreset e = owner.presetAdapter.getItem(
					owner.presetSpinner.getSelectedItemPosition());

			if (e.builtIn)
			{
				// Find new item if it exist already.
				item = owner.findNewPresetIndex();
				
				if (item == -1)
					item = owner.addPresetCopy("New", e);

				e = owner.presetAdapter.getItem(item);
			}

			e.reverb = (short) progress;
			owner.equalizerStore.updateEqualizerPreset(e);

			// After switching to "New", no command is sent from here; only in-place edits send
			// one.
			if (item > -1)
			{
				owner.presetSpinner.setSelection(item);
			}
			else if (MainApp.isPlaybackActive)
			{
				// Update equalizer settings.
				MainApp.sendCommand(11, e.presetId);
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		tracking = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		tracking = false;
	}
}
