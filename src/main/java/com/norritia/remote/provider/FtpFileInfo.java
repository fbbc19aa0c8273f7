/*
 * Metadata holder filled by FtpProvider.getFileInfo and FtpEntry.listEntries.
 */
package com.norritia.remote.provider;

public class FtpFileInfo {
	boolean isDirectory;
	boolean isLink;
	long size;
	long lastModified;
}
