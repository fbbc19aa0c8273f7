package com.norritia.remote.provider;

import com.norritia.remote.RemoteEntry;
import com.norritia.remote.RemoteProvider;

/**
 * A local file system on the Android device.
 */
public class LocalSource extends RemoteProvider {
    /** Constructs a local file source.
     *
     * @param path the root path of the source
     */
	public LocalSource(String path) {
        super(0, path);
	}

    /** Same as new LocalSource(path). */
    public static LocalSource forPath(String path) {
        return new LocalSource(path);
    }

    @Override
    public RemoteEntry getEntry(String path) {
        return new FileEntry(path, this);
    }

}
