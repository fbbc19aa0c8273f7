/*
 * Holds one song's display data, copied once from TrackDetails plus the play count, rating and
 * device availability that the caller supplies. The text fields are built up front so list rows
 * only have to read them. durationText is empty when playTime is 0 or less. bitrateText is always
 * filled, so a bitRate of 0 gives "0 kbps".
 */
package com.norritia.musicplayer;

class SongInfo
{
    public final String title;
    public final String artist;
    public final String album;
    public final String genre;
    public final int duration;
    public final String artPath;
    public final int trackNumber;
    public final int playCount;
    public final float rating;
    public final boolean available;

    public final String durationText;
    public final String bitrateText;

    public SongInfo(TrackDetails details, boolean availability, int songPlayCount, float songRating)
    {
        title = details.title;
        artist = details.artist;
        album = details.album;
        genre = details.genre;
        duration = details.playTime;
        durationText = (details.playTime > 0) ? MusicInfoDatabase.formatDuration(details.playTime) : "";
        artPath = details.imageFile;
        trackNumber = details.trackNum;
        bitrateText = Integer.toString(details.bitRate) + " kbps";
        playCount = songPlayCount;
        rating = songRating;
        available = availability;
    }
}
