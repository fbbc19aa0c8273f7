/*
 * Holds a song's display strings, built once from TrackDetails, along with its play count and
 * whether it is local.
 */
package com.norritia.musicplayer;

class SongItem
{
	public final String title;
	public final String artist;
	public final String album;
	public final String subtitle;
	public final String duration;
	public final String imageFile;
	public final int playCount;
	public final boolean local;

	public SongItem(TrackDetails si, boolean isLocal, int playcount, String equalizerName)
	{
		title = si.title;
		artist = si.artist;
		album = si.album;
		String trackText = si.trackNum > 0
				? si.album + " #" + si.trackNum
				: si.album;
		// For album "Blue", track 3 and equalizer "Bass", the subtitle is "Blue #3 | Bass"; with
		// track 0 and no equalizer, it is just "Blue".
		subtitle = equalizerName != null && equalizerName.length() > 0
				? (trackText + " | " + equalizerName)
				: trackText;

		duration = MusicInfoDatabase.formatDuration(si.playTime);
		imageFile = si.imageFile;
		playCount = playcount;
		local = isLocal;
	}
}
