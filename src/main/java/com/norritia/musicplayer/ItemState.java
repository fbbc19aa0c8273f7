package com.norritia.musicplayer;

/**
 * Sort state pair. It defaults to sort mode 0, not descending.
 */
public class ItemState {
	public int sortMode;
	public boolean descending;
}
