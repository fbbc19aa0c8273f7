package com.norritia.musicplayer;

import android.util.Base64;

/**
 * A {@link DeviceInfo} subclass that can be serialized to and from a string
 */
public final class ServerInfo extends DeviceInfo {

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
	 * Construct a {@link ServerInfo} instance with the specified {@link DeviceInfo} object
	 * @param source reference to the source {@link DeviceInfo} object
	 */
	public ServerInfo(DeviceInfo source) {
		// The share path is always "/".
		copyFrom(source, "/");
	}

	/**
	 * Construct a {@link ServerInfo} instance with the specified serialized string
	 * @param info serialized string containing server information
	 */
	public ServerInfo(String info) {
		// Field order is host, user, Base64 password, domain, name, protocol, port. serverId and
		// sharePath are not part of the string.
		String[] fields = info.split(",");
		serverId = 0;
		sharePath = null;
		host = fields.length > 0 ? fields[0] : "";
		user = fields.length > 1 ? fields[1] : "";
		password = fields.length > 2 ? new String(Base64.decode(fields[2], Base64.DEFAULT)) : "";
		domain = fields.length > 3 ? fields[3] : "";
		name = fields.length > 4 ? fields[4] : "";
		// A missing or bad protocol gives 1 and a bad port gives 0. A bad protocol also skips
		// parsing the port.
		protocol = 1;
		port = 0;
		try {
			if (fields.length > 5)
				protocol = Integer.parseInt(fields[5]);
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
		return host + "," + user + "," + Base64.encodeToString(password.getBytes(), Base64.NO_WRAP) + ","
				+ domain + "," + name
				+ "," + protocol + "," + port;
	}

	/**
	 * Copy data from the specified {@link DeviceInfo} object
	 * @param source reference to the source {@link DeviceInfo} object
	 * @param paths shared folder path
	 */
	public void copyFrom(DeviceInfo source, String paths) {
		serverId = source.serverId;
		protocol = source.protocol;
		name = source.name;
		host = source.host;
		port = source.port;
		sharePath = paths;
		user = source.user;
		password = source.password;
		domain = source.domain;
	}

	/**
	 * Reset the {@link ServerInfo} instance with default value
	 */
	private void reset() {
		serverId = 0;
		// Protocol 0 here, while the string constructor defaults to 1.
		protocol = 0;
		port = 0;
		name = "";
		host = "";
		user = "";
		password = "";
		domain = "";
		sharePath = "/";
	}
}
