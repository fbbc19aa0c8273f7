/*
 * Represents one FTP path with its cached metadata; the public constructor asks FtpProvider for
 * the details, while listEntries fills them from the directory listing so children need no further
 * server queries. Streams are opened through FtpInputStream, which reuses the provider's
 * connection.
 */
package com.norritia.remote.provider;

import com.norritia.remote.RemoteEntry;
import com.norritia.remote.RemoteInputStream;
import com.norritia.remote.RemoteProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

public class FtpEntry implements RemoteEntry {
	private final String path;
	private final FtpFileInfo info;
	private final FtpProvider provider;

	/**
	 * A null or empty path resolves to the working directory only while the provider is connected.
	 */
	public FtpEntry(String path, FtpProvider provider) {
		this.provider = provider;
		if((path == null || path.length() == 0) && this.provider.isAvailable()) {
			path = this.provider.getWorkingDirectory();
		}
		this.path = path;
		this.info = this.provider.getFileInfo(path);
	}

	private FtpEntry(String path, FtpFileInfo info, FtpProvider provider) {
		this.provider = provider;
		this.info = info;
		this.path = path;
	}

	public RemoteEntry[] listEntries() {
		org.apache.commons.net.ftp.FTPFile[] files = null;
		try {
			files = provider.listFiles(path);
		}
		catch (IOException e) {
			// The failure is recorded on the provider and an empty array results.
			provider.setErrorMessage(e.getMessage());
		}

		// Convert the file listing to an array of RemoteEntry objects
		int count = (files != null) ? files.length : 0;
		ArrayList<RemoteEntry> list = new ArrayList<RemoteEntry>(count);
		// Children get parentPath plus their name, so a root "/" with file "x" gives "/x", not
		// "//x".
		String parentPath = path;
		if(!parentPath.endsWith("/")) {
			parentPath = parentPath + "/";
		}
		if(files != null) {
			for (org.apache.commons.net.ftp.FTPFile file : files) {
				String filename = file.getName();
				if(!filename.contentEquals(".") && !filename.contentEquals("..")) {
					// Exclude "current" and "parent" directories
					if(provider.isMlstSupported()) {
						String facts = file.getRawListing().toLowerCase();
						// MLSD listings can include the directory itself and its parent as
						// type=cdir and type=pdir entries under other names, so those facts are
						// checked too.
						if(facts.contains("type=cdir;") || facts.contains("type=pdir;")) {
							continue;
						}
					}

					// Only file.isDirectory() adds the '/'. An entry counted as a directory through file.isUnknown()
					// alone keeps a bare name.
					if(file.isDirectory()) {
						filename = filename + "/";
					}

					FtpFileInfo entryInfo = new FtpFileInfo();
					// Unknown types count as directories, which makes them navigable.
					entryInfo.isDirectory = file.isDirectory() || file.isUnknown();
					entryInfo.isLink = file.isSymbolicLink();
					entryInfo.size = file.getSize();
					Calendar calendar = file.getTimestamp();
					entryInfo.lastModified = (calendar != null) ? calendar.getTimeInMillis() : 0;

					list.add(new FtpEntry(parentPath + filename, entryInfo, provider));
				}
			}
		}

		// Return an array of RemoteEntry objects
		return list.toArray(new RemoteEntry[list.size()]);
	}

	public String getName() {
		// Directory paths end with '/', which getFileName keeps, so a directory's name ends with
		// '/' as well.
		return RemoteProvider.getFileName(this.path);
	}

	public String getPath() {
		return path;
	}

	public boolean isNavigable() {
		// A link is navigable even when it is not marked a directory.
		return info.isDirectory || info.isLink;
	}
	
	public boolean isDirectory() {
		return info.isDirectory;
	}

	public long getSize() {
		return info.size;
	}

	public long getLastModified() {
		return info.lastModified;
	}

	public RemoteInputStream openStream() {
		return openStreamAt(0);
	}

	public RemoteInputStream openStreamAt(long position) {
		return new FtpInputStream(this, position, provider);
	}
}
