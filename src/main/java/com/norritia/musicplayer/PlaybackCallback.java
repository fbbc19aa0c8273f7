package com.norritia.musicplayer;

/**
 * Implementers open a song's file or a device folder in the file browser, or a category's song list.
 */
interface PlaybackCallback {
    public void onOpenFolder(int deviceId, String path);
    public void onFindSongFile(int songId);
    public void onShowSongList(String albumName, String filterName, String filterValue, int devId);
}
