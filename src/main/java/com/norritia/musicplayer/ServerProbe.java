package com.norritia.musicplayer;

/**
 * Adds the server folder chosen in the server dialog: -1 on error, 0 if already included.
 */
interface ServerProbe {

	public int addRemotePath(MediaDevice device, String path);

}
