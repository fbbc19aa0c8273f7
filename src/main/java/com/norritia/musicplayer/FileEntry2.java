package com.norritia.musicplayer;

/**
 * Mutable data holder. Fields start at zero or null.
 */
public class FileEntry2 {
	public int id;
	public String name;
	public long dateAdded;
	public long dateModified;
}
