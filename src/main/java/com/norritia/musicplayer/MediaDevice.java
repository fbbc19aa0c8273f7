package com.norritia.musicplayer;

import com.norritia.remote.RemoteProvider;

/**
 * A device of the library: the local storage (type 0) or a server, one row of the Devices table.
 */
public class MediaDevice {
	public int id;
	public String name;
	public int type;
	public String server;
	public String userName;
	public String password;
	public String domain;
	public boolean available;
	public int port;

	/** The device's address as the Devices tab shows it: a local root with its name, or a server URL. */
	@Override
	public String toString() {
		return RemoteProvider.buildUrl(type, server, port, name);
	}
}
