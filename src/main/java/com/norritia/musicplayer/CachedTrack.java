package com.norritia.musicplayer;

/**
 * What the library already knows of a file, to tell whether a scan must read it again.
 */
public class CachedTrack {
	public int id;
	public String artist;
	public String album;
	public int playTime;
	public String duration;
	public String imgExt;
	public long fileSize;
	public long lastModified;
}
