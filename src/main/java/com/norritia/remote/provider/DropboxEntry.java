/*
 * Wraps one Dropbox metadata record as a RemoteEntry; the public constructor fetches the record
 * through the provider, while listEntries builds children from a listing reply with no further
 * requests. A failed fetch leaves metadata null, and every accessor then falls back to an empty
 * string, false, 0, an empty array or a null stream.
 */
package com.norritia.remote.provider;

import com.norritia.remote.RemoteEntry;
import com.norritia.remote.RemoteInputStream;

import java.util.Date;

public class DropboxEntry implements RemoteEntry {
	private final DropboxProvider provider;
	private final com.dropbox.client2.DropboxAPI.Entry metadata;

	public DropboxEntry(String path, DropboxProvider provider) {
		// A missing path means the account root.
		if(path == null || path.length() == 0)
			path = "/";

		this.provider = provider;

		metadata = provider.getMetadata(path);
	}

	private DropboxEntry(com.dropbox.client2.DropboxAPI.Entry metadata, DropboxProvider provider) {
		this.provider = provider;
		this.metadata = metadata;
	}

	public String getName() {
		String name = "";
		if(metadata != null) {
			name = metadata.fileName();
		}
		// When metadata is null, name stays empty and the && stops before metadata is
		// dereferenced.
		if(name.length() > 0 && metadata.isDir) {
			name += "/";
		}
		return name;
	}

	public String getPath() {
		String path = "";
		if(metadata != null) {
			path = metadata.path;
			if(metadata.isDir && (!path.endsWith("/")) && (path.length() > 0)) {
				path += "/";
			}
		}
		return path;
	}

	public boolean isDirectory() {
		return (metadata != null) && metadata.isDir;
	}

	public boolean isNavigable() {
		return (metadata != null) && !metadata.isDeleted;
	}

	public long getSize() {
		return (metadata != null) ? metadata.bytes : 0;
	}

	public long getLastModified() {
		Date d = null;
		if(metadata != null) {
			d = com.dropbox.client2.RESTUtility.parseDate(metadata.modified);
		}
		return (d != null) ? d.getTime() : 0;
	}

	public RemoteEntry[] listEntries() {
		com.dropbox.client2.DropboxAPI.Entry dir = null;
		int count = 0;

		// Fetch the directory listing
		if(metadata != null) {
			// A separate request with listing enabled, since the record held here was fetched with
			// listing off.
			dir = provider.fetchMetadata(metadata.path, true, null);
		}
		if(dir != null && dir.contents != null) {
			count = dir.contents.size();
		}
		RemoteEntry[] list = new RemoteEntry[count];
		for(int i=0; i<count; i++) {
			list[i] = new DropboxEntry(dir.contents.get(i), provider);
		}
		return list;
	}

	public RemoteInputStream openStream() {
		return openStreamAt(0);
	}

	public RemoteInputStream openStreamAt(long position) {
		RemoteInputStream stream = null;
		if(metadata != null) {
			stream = new DropboxInputStream(this, position, provider);
		}
		return stream;
	}

}
