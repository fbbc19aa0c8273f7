package com.norritia.musicplayer;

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
}
