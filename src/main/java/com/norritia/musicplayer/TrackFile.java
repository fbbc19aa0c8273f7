/*
 * Plain record locating one track's file on a device, with its size and modification time.
 */
package com.norritia.musicplayer;

public class TrackFile {
	public int deviceId;
	public String filePath;
	public long fileSize;
	public long lastModified;
}
