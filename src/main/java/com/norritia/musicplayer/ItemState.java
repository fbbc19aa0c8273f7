package com.norritia.musicplayer;

/**
 * Cache state of a track (0 local, 1 cached, 2 not cached) and whether it is available. It
 * defaults to 0, not available.
 */
public class ItemState {
	public int cacheState;
	public boolean available;
}
