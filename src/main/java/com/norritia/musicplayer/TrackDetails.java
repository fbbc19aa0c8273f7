package com.norritia.musicplayer;

/**
 * Full information of a track, one row of the Tracks table.
 */
public class TrackDetails {
	public String title;
	public String artist;
	public String album;
	public String genre;
	public String year;
	public int trackNum;
	public int bitRate;
	public int playTime;
	public int deviceId;
	public String filePath;
	public long fileSize;
	public long lastModified;
	public String imageFile;
	public String albumArtist;
	public long lastPlayed;
	public long timeCached;
	public long timeAdded;
}
