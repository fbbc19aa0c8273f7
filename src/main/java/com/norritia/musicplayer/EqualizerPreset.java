/*
 * Holds one equalizer preset: its id, name, built-in flag, bass boost, virtualizer and reverb
 * levels, and a fixed array of five band levels.
 */
package com.norritia.musicplayer;

public class EqualizerPreset {
	public int presetId;
	public String presetName;
	public boolean builtIn;
	public short bassBoost;
	public short virtualizer;
	public short reverb;
	public final short[] bandLevels;
	
	/**
	 * Leaves every field at its Java default, with a null name and all zeros, and only allocates
	 * the five-slot band array.
	 */
	public EqualizerPreset() {
		bandLevels = new short[5];
	}
	
	public EqualizerPreset(int id, String name) {
		presetId = id;
		presetName = name;
		builtIn = false;
		bassBoost = 0;
		virtualizer = 0;
		reverb = 0;
		bandLevels = new short[5];
		
		for (int band = 0; band < 5; band++) bandLevels[band] = 0;
	}
		
	@Override
    public String toString() {
		return presetName;
	}
}
