/*
 * Plain record for one media folder on a device, with its track, time, size and sync figures.
 */
package com.norritia.musicplayer;

public class MediaPath {
	public int id;
	public int deviceId;
	public String path;
	public int trackCount;
	public int timeMin;
	public long sizeMb;
	public long lastUpdated;
	public int syncState;
	public boolean available;
}
