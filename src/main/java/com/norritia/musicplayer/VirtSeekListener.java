package com.norritia.musicplayer;

import android.widget.SeekBar;

/**
 * Step 0..5 is stored in virtualizer as progress*200, so step 2 means 400. Edits of a built-in
 * preset go to "New".
 */
class VirtSeekListener implements SeekBar.OnSeekBarChangeListener
{
	final EqualizerDialog owner;
	private boolean tracking;
	
	VirtSeekListener(EqualizerDialog owner)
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
			int lev = progress * 200;
			owner.virtValue.setText(String.format("%+d", progress));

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
			
			e.virtualizer = (short) (lev);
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
