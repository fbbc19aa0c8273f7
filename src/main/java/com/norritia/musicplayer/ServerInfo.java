package com.norritia.musicplayer;

import android.util.Base64;

/**
 * A {@link MediaDevice} subclass that can be serialized to and from a string
 */
public final class ServerInfo extends MediaDevice {

	/**
	 * Shared folder path
	 */
	public String sharePath;

	/**
	 * Construct a {@link ServerInfo} instance with default value
	 */
	public ServerInfo() {
		// Defaults are empty strings, protocol 0 and share path "/".
		reset();
	}

	/**
	 * Construct a {@link ServerInfo} instance with the specified {@link MediaDevice} object
	 * @param source reference to the source {@link MediaDevice} object
	 */
	public ServerInfo(MediaDevice source) {
		// The share path is always "/".
		copyFrom(source, "/");
	}

	/**
	 * Construct a {@link ServerInfo} instance with the specified serialized string
	 * @param info serialized string containing server information
	 */
	public ServerInfo(String info) {
		// Field order is host, user, Base64 password, domain, name, protocol, port. id and
		// sharePath are not part of the string.
		String[] fields = info.split(",");
		id = 0;
		sharePath = null;
		server = fields.length > 0 ? fields[0] : "";
		userName = fields.length > 1 ? fields[1] : "";
		password = fields.length > 2 ? new String(Base64.decode(fields[2], Base64.DEFAULT)) : "";
		domain = fields.length > 3 ? fields[3] : "";
		name = fields.length > 4 ? fields[4] : "";
		// A missing or bad protocol gives 1 and a bad port gives 0. A bad protocol also skips
		// parsing the port.
		type = 1;
		port = 0;
		try {
			if (fields.length > 5)
				type = Integer.parseInt(fields[5]);
			if (fields.length > 6)
				port = Integer.parseInt(fields[6]);
		} catch (final NumberFormatException e) {
			// ignored
		}
	}

	/**
	 * Convert the {@link ServerInfo} instance into a string
	 * @return serialized string containing server information
	 */
	@Override
	public String toString() {
		// NO_WRAP keeps the encoded password on one line, so the comma-split in the constructor
		// sees the same fields.
		return server + "," + userName + "," + Base64.encodeToString(password.getBytes(), Base64.NO_WRAP) + ","
				+ domain + "," + name
				+ "," + type + "," + port;
	}

	/**
	 * Copy data from the specified {@link MediaDevice} object
	 * @param source reference to the source {@link MediaDevice} object
	 * @param path shared folder path
	 */
	public void copyFrom(MediaDevice source, String path) {
		id = source.id;
		type = source.type;
		name = source.name;
		server = source.server;
		port = source.port;
		sharePath = path;
		userName = source.userName;
		password = source.password;
		domain = source.domain;
	}

	/**
	 * Reset the {@link ServerInfo} instance with default value
	 */
	private void reset() {
		id = 0;
		// Protocol 0 here, while the string constructor defaults to 1.
		type = 0;
		port = 0;
		name = "";
		server = "";
		userName = "";
		password = "";
		domain = "";
		sharePath = "/";
	}
}
