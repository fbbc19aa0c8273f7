package com.norritia.musicplayer;

/**
 * Implementations check the server in info at path and return an integer result.
 */
interface ServerProbe {

	public int probeServer(MediaDevice info, String path);

}
