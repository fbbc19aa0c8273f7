package com.norritia.musicplayer;

/**
 * Tags and file of a track, as the scan reads them and the Tracks table stores them.
 */
public class TrackInfo {
	public int id;
	public String title;
	public String artist;
	public String album;
	public String genre;
	public String albumArtist;
	public String composer;
	public String year;
	public String imgExt;
	public int trackNum;
	public int bitRate;
	public int playTime;
	public long timeAdded;
	public final TrackFile file = new TrackFile();
}
