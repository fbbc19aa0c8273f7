package com.norritia.remote;

/** Remote Entry interface.
 *  Interface for representing a remote entry,
 *  such as a File or a FTP path.
 *
 */
public interface RemoteEntry {
	public String getName();
	public String getPath();

	public boolean isDirectory();
	/**
	 * isNavigable can be true for an entry that is not a directory, such as an FTP link.
	 */
	public boolean isNavigable();

	public long getSize();
	public long getLastModified();

	public RemoteEntry[] listEntries();

	public RemoteInputStream openStream();
	public RemoteInputStream openStreamAt(long position);
}
