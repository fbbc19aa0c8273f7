package com.norritia.musicplayer;

/**
 * Mutable data holder. Fields start at zero, false or null.
 */
public class SongRecord {
	public int trackId;
	public int albumId;
	public String title;
	public int trackNumber;
	public int duration;
	public long dateAdded;
	public long dateModified;
	public int playCount;
	public boolean inLibrary;
}
