/*
 * Handles drags on one equalizer band bar of EqualizerDialog. It shows the new level, saves it
 * into the selected preset through the dialog's store and adapter, and asks playback to reapply
 * that preset. A built-in preset is never changed; its levels go to a "New" copy, which is then
 * selected.
 */
package com.norritia.musicplayer;

import android.widget.SeekBar;

class BandSeekListener implements SeekBar.OnSeekBarChangeListener
{
	final EqualizerDialog owner;
	final short bandIndex;
	private boolean tracking;
	
	BandSeekListener(EqualizerDialog owner, short band)
	{
		this.owner = owner;
		this.bandIndex = band;
		tracking = false;
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser)
	{
		// tracking is set only between touch start and stop, so setProgress calls made by the
		// dialog never save anything.
		if (tracking && fromUser)
		{
			// Level of the user adjusted band.
			short lev = (short) (owner.bandLevelMin + progress);

			// Progress counts from bandLevelMin, so a minimum of -15 with progress 20 shows +5 dB.
			owner.eqLabels[this.bandIndex].setText(String.format("%+d dB", lev));

			int item = -1;
			EqualizerPreset e = owner.presetAdapter.getItem(owner.presetSpinner.getSelectedItemPosition());

			if (e.builtIn)
			{
				// Find new item if it exist already.
				item = owner.findNewPresetIndex();
				
				if (item == -1)
				{
					item = owner.addPresetCopy("New", e);
				}

				EqualizerPreset source = e;
				e = owner.presetAdapter.getItem(item);
				
				// Copy values.
				System.arraycopy(source.bandLevels, 0, e.bandLevels, 0, source.bandLevels.length);

				// Make them zero.
				e.bassBoost = 0;
				e.reverb = 0;
				e.virtualizer = 0;
			}
			
			boolean changed = false;

			// A fresh copy is always saved, even when its level already matches.
			if (item > -1 || e.bandLevels[bandIndex] != lev)
			{
				e.bandLevels[bandIndex] = lev;
				changed = owner.equalizerStore.updateEqualizerPreset(e);
			}
			
			if (item > -1)
			{
				owner.presetSpinner.setSelection(item, false);
			}

			if (MainApp.isPlaybackActive && changed)
			{
				// Apply only if the preset was saved.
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
