package com.norritia.musicplayer;

/**
 * Implementers get status and title updates, song selection by id, and track details.
 */
interface PlaybackCallback {
    public void onSongUpdated(int status, String title);
    public void onSongSelected(int songId);
    public void onTrackInfo(String encoding, String channelInfo, String majorBrand, int bitrate);
}
