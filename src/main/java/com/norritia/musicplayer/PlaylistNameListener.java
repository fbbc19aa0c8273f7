package com.norritia.musicplayer;

/**
 * Implemented by the target fragment of PlaylistNameDialog and called only with a trimmed name
 * that is not empty.
 */
interface PlaylistNameListener {

	/**
	 * This is called by the playlist name dialog to return the resulting playlist name.
	 * It should return true on success, and false to leave the dialog open.
	 * @param playlistId  The playlist ID, or 0 for a new playlist.
	 * @param playlistName  The entered playlist name.
	 * @param songId  The song ID passed to the dialog, or 0 if none.
	 */
	boolean onNameEntered(int playlistId, String playlistName, long songId);
}
